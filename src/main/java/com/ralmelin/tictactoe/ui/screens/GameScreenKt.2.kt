package com.ralmelin.tictactoe.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.game.NetRole

// Helpers for GameScreen: the disposal effect and the accessors of its delegated screen state values.
private fun gameScreenDisposeEffect(controller: GameController, netRole: NetRole, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        // Compose calls this when the effect leaves composition, and also before it restarts on a
        // key change, so cleanup for this netRole can run more than once per screen.
        gameScreenOnDispose(controller, netRole)
    }

/**
 * Reading state.value during composition subscribes the reading scope, so writes through the
 * matching setter recompose it.
 */
private fun showResult(state: MutableState<Boolean>): Boolean = state.value

private fun setShowResult(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun peerLeft(state: MutableState<Boolean>): Boolean = state.value

private fun setPeerLeft(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showCoach(state: MutableState<Boolean>): Boolean = state.value

private fun setShowCoach(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun netNotice(state: MutableState<String>): String = state.value

private fun setNetNotice(state: MutableState<String>, value: String) { state.value = value }

private fun lanHostWaiting(state: MutableState<Boolean>): Boolean = state.value

private fun setLanHostWaiting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sawRoomWaiting(state: MutableState<Boolean>): Boolean = state.value

private fun setSawRoomWaiting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Null is stored as its own value, distinct from 0.
 */
private fun remainSecs(state: MutableState<Int?>): Int? = state.value

private fun setRemainSecs(state: MutableState<Int?>, value: Int?) { state.value = value }
