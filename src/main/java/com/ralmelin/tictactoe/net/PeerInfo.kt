package com.ralmelin.tictactoe.net

/** The other player of a networked match, as the sessions and the game screen show it. */
data class PeerInfo(val name: String, val avatar: String)
