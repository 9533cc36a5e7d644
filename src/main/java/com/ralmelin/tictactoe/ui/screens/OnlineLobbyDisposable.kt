package com.ralmelin.tictactoe.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ralmelin.tictactoe.net.OnlineSession

/**
 * Stops the online session whenever the lobby leaves composition, unless the
 * session was handed off.
 */
private class OnlineLobbyDisposable(
    private val handedOff: MutableState<Boolean>,
    private val session: MutableState<OnlineSession?>
) : DisposableEffectResult {
    override fun dispose() {
        // A handed-off session is owned by its receiver, so only an unclaimed one is stopped here.
        if (!handedOff.value) session.value?.stop()
    }
}
