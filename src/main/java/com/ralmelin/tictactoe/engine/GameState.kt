package com.ralmelin.tictactoe.engine

import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant

/**
 * A complete, immutable snapshot of a board.
 */
data class GameState(
    val variant: Variant,
    val size: Int,
    val winLength: Int,
    /** Flat, row major, length [size] squared. */
    val cells: List<Mark?>,
    /**
     * Cell indices that each side has placed, **in placement order**
     * (oldest first). Used to decide which stone vanishes under
     * [Variant.INFINITY].
     */
    val placedOrder: Map<Mark, List<Int>>,
    /** Whose move it is. */
    val turn: Mark,
    val winner: Mark? = null,
    /** The winning line. Empty when no winner. */
    val winLine: List<Int> = emptyList(),
    val isDraw: Boolean = false,
    /**
     * The cell that was just erased by Infinity's vanishing rule on the last
     * move, if any.
     */
    val lastVanished: Int? = null,
    /** The cell the just-played move landed on. */
    val lastPlaced: Int? = null,
    /** Running count of moves made. */
    val moveCount: Int = 0,
) {
    /**
     * Both a win and a draw end the game, and blinkingCell relies on this to show nothing
     * afterwards.
     */
    val isOver: Boolean get() = winner != null || isDraw

    /**
     * Row major: on a 3 by 3 board, row 1 col 2 is index 1 * 3 + 2 = 5.
     */
    fun cell(row: Int, col: Int): Mark? = cells[row * size + col]

    /**
     * The oldest stone of [mark] under [Variant.INFINITY] once that side has
     * three on the board. Null whenever vanishing isn't active for that side.
     */
    fun vanishingCellFor(mark: Mark): Int? {
        if (variant != Variant.INFINITY) return null
        // With fewer than three placed stones nothing vanishes yet. With placedOrder[X] = [4, 0,
        // 8], cell 4 is the one marked.
        if ((placedOrder[mark]?.size ?: 0) < TicTacToeEngine.MARK_CAP) return null
        return placedOrder[mark]?.firstOrNull()
    }

    /** The cell currently about to vanish for the side to move, if any. */
    val blinkingCell: Int? get() = if (isOver) null else vanishingCellFor(turn)
}
