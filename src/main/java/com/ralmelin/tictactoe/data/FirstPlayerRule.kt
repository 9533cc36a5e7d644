/*
 * Options for choosing the first player, each with a display title.
 */
package com.ralmelin.tictactoe.data

enum class FirstPlayerRule(val title: String) {
    RANDOM("Random"),
    X_FIRST("X starts"),
    LOSER_STARTS("Loser starts");
}
