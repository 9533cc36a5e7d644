/*
 * One player's name, avatar and mark, with human and local both defaulting to true.
 */
package com.ralmelin.tictactoe.data

data class PlayerInfo(
    val name: String,
    val avatar: String,
    val mark: Mark,
    val isHuman: Boolean = true,
    val isLocal: Boolean = true,
)
