/*
 * Immutable tally of X wins, O wins and draws, each starting at zero.
 */
package com.ralmelin.tictactoe.game

data class ScoreBoard(val x: Int = 0, val o: Int = 0, val draws: Int = 0)
