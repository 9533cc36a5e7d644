/*
 * Match settings, defaulting to board size 3, win length 3, medium difficulty and X starting.
 */
package com.ralmelin.tictactoe.data

data class MatchConfig(
    val variant: Variant,
    val mode: GameMode,
    val boardSize: Int = 3,
    val winLength: Int = 3,
    val difficulty: Difficulty = Difficulty.MEDIUM,
    val playerX: PlayerInfo,
    val playerO: PlayerInfo,
    val startingMark: Mark = Mark.X,
    val primaryMark: Mark = Mark.X,
) {
    /**
     * Chooses by the argument alone, so PlayerInfo.mark is not consulted.
     */
    fun player(mark: Mark): PlayerInfo = if (mark == Mark.X) playerX else playerO
}
