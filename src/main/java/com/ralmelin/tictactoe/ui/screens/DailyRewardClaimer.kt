package com.ralmelin.tictactoe.ui.screens

import com.ralmelin.tictactoe.audio.SoundEffect
import com.ralmelin.tictactoe.navigation.AppContainer

/** Tries to claim the daily reward and posts a user-facing notice either way. */
internal suspend fun claimDailyReward(app: AppContainer, notice: (String) -> Unit) {
    // Null means today's reward was already claimed; otherwise it is the coin amount granted.
    val granted = app.profileRepo.claimDailyReward()
    if (granted != null) {
        app.sound.play(SoundEffect.COIN)
        notice("Daily reward: +$granted coins!")
    } else {
        notice("Daily reward already claimed — come back tomorrow!")
    }
}
