/*
 * Two player marks, with other flipping between them.
 */
package com.ralmelin.tictactoe.data

enum class Mark {
    X,
    O;

    /**
     * X maps to O, and O maps to X.
     */
    val other: Mark get() = if (this == X) O else X
}
