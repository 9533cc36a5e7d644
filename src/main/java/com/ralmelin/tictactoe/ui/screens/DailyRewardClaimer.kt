package com.ralmelin.tictactoe.ui.screens

import androidx.compose.runtime.MutableState
import com.ralmelin.tictactoe.audio.SoundEffect
import com.ralmelin.tictactoe.navigation.AppContainer

/** Tries to claim the daily reward and posts a user-facing notice either way. */
private suspend fun claimDailyReward(app: AppContainer, notice: MutableState<String>) {
    // Null means today's reward was already claimed; otherwise it is the coin amount granted.
    val granted = app.profileRepo.claimDailyReward()
    if (granted != null) {
        app.sound.play(SoundEffect.COIN)
        notice.value = "Daily reward: +$granted coins!"
    } else {
        notice.value = "Daily reward already claimed — come back tomorrow!"
    }
}
