package com.ralmelin.tictactoe.net

/**
 * Events a LAN session reports: errors, a peer joining or leaving, and a rematch request.
 */
sealed interface LanEvent {
    data class Error(val message: String) : LanEvent
    data class PeerJoined(val peer: PeerInfo) : LanEvent
    data object PeerLeft : LanEvent
    data object RematchRequested : LanEvent
}
