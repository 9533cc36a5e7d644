package com.ralmelin.tictactoe.navigation

import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.game.NetRole

/** The app's navigation state. */
sealed interface Screen {
    data object Home : Screen
    data class Hub(val initialMode: GameMode? = null) : Screen
    data class PassPlaySetup(val variant: Variant) : Screen
    data class OnlineLobby(val variant: Variant) : Screen
    /** Lobby for play over the local network. */
    data class LanLobby(val variant: Variant) : Screen
    /** A match; [netRole] carries the live session for networked play. */
    data class Game(val config: MatchConfig, val netRole: NetRole? = null) : Screen
    data object Profile : Screen
    data object Themes : Screen
}
