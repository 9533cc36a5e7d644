/*
 * Four difficulty levels, each with a display title.
 */
package com.ralmelin.tictactoe.data

enum class Difficulty(val title: String) {
    EASY("Easy"), MEDIUM("Medium"), HARD("Hard"), EXPERT("Expert"),
}
