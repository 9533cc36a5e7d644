package com.ralmelin.tictactoe.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.net.LanClientSession
import com.ralmelin.tictactoe.net.LanHostSession

/**
 * Stops LAN discovery whenever the lobby leaves composition; host and client
 * sessions are stopped too unless they were handed off.
 */
private class LanLobbyDisposable(
    private val app: AppContainer,
    private val handedOff: MutableState<Boolean>,
    private val hostSession: MutableState<LanHostSession?>,
    private val clientSession: MutableState<LanClientSession?>
) : DisposableEffectResult {
    override fun dispose() {
        // Discovery stops even after a hand-off; only the sessions pass to the next owner.
        app.nsd.stopDiscovery()
        // The flag is read at dispose time; a handed-off session belongs to the next screen, and
        // stopping it here would end it under that screen.
        if (!handedOff.value) {
            hostSession.value?.stop()
            clientSession.value?.stop()
        }
    }
}
