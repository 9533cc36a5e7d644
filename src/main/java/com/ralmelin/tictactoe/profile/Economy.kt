/*
 * Coin amounts for the starting balance, the daily reward, wins per mode and AI difficulty, draws
 * and hints.
 */
package com.ralmelin.tictactoe.profile

import com.ralmelin.tictactoe.data.Difficulty

/** Coin rewards and costs. */
object Economy {
    const val STARTING_COINS = 100
    const val DAILY_REWARD = 50

    /**
     * The reward doubles with each difficulty step: 10, 20, 40, 80.
     */
    fun winVsAi(difficulty: Difficulty) = when (difficulty) {
        Difficulty.EASY -> 10
        Difficulty.MEDIUM -> 20
        Difficulty.HARD -> 40
        Difficulty.EXPERT -> 80
    }
    const val DRAW_REWARD = 2
    const val WIN_LAN = 15
    const val WIN_ONLINE = 25
    const val WIN_PASS_PLAY = 5
    const val HINT_COST = 25
}
