/*
 * Player preferences for sound, haptics, reduced motion and who moves first.
 */
package com.ralmelin.tictactoe.profile

import com.ralmelin.tictactoe.data.FirstPlayerRule

data class GameSettings(
    val sound: Boolean = true,
    val haptics: Boolean = true,
    val reducedMotion: Boolean = false,
    val firstPlayerRule: FirstPlayerRule = FirstPlayerRule.RANDOM,
)
