package com.ralmelin.tictactoe.themes

/** How the board grid is drawn. */
enum class BoardStyle {
    /**
     * Each theme picks one through boardStyle, alongside gridColor and cellColor.
     */
    LINES,
    CELLS
}
