package com.ralmelin.tictactoe.engine

import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant

/**
 * Stateless Tic Tac Toe engine supporting:
 *  - Classic: marks stay where they are placed; a full board with no win is a draw.
 *  - Infinity: each mark may hold at most 3 cells. When a player who already has
 *    3 marks on the board moves, that player's oldest mark fades before the new
 *    one is placed. There is no draw.
 *  - N x N boards with win-length K (3 x 3 / win 3 is classic tic-tac-toe).
 */
object TicTacToeEngine {

    /** Max marks a player may hold on the board before their oldest fades. */
    const val MARK_CAP = 3

    /** Win-condition line sets cached per board config (pure function of N, K). */
    private val lineCache = HashMap<Int, List<List<Int>>>()

    /**
     * Starts with every cell empty and an empty placement history for both marks, so play() can
     * read either list without a null check.
     */
    fun newGame(
        variant: Variant,
        size: Int = 3,
        winLength: Int = 3,
        startingMark: Mark = Mark.X
    ): GameState = GameState(
        variant = variant,
        size = size,
        winLength = winLength,
        cells = MutableList(size * size) { null },
        placedOrder = mapOf(Mark.X to emptyList(), Mark.O to emptyList()),
        turn = startingMark
    )

    fun legalMoves(state: GameState): List<Int> {
        if (state.isOver) return emptyList()
        return state.cells.indices.filter { state.cells[it] == null }
    }

    fun isLegal(state: GameState, cell: Int): Boolean =
        !state.isOver && cell in state.cells.indices && state.cells[cell] == null

    /**
     * Apply a move. Returns a NEW state (or the same state if the move is illegal).
     * Handles fading marks in the Infinity variant and win/draw detection.
     */
    fun play(state: GameState, cell: Int): GameState {
        // An illegal move returns the same instance, so callers can detect a rejected move by
        // identity.
        if (!isLegal(state, cell)) return state

        val mover = state.turn
        val cells = state.cells.toMutableList()
        // Each list is oldest-first, so index 0 is always the next mark to fade.
        val order = state.placedOrder[mover].orEmpty().toMutableList()
        var vanished: Int? = null

        if (state.variant == Variant.INFINITY) {
            // If the mover already has 3 marks on the board, their oldest one
            // fades BEFORE the new mark is placed.
            if (order.size >= MARK_CAP) {
                // The target cell was checked empty before this fade, so a player can never
                // re-place on the cell their own mark just vacated.
                val oldest = order.removeAt(0)
                cells[oldest] = null
                vanished = oldest
            }
        }

        cells[cell] = mover
        order.add(cell)

        // Win detection is on the board AFTER the move (and after any fade).
        val winLine = findWinLine(cells, state.size, state.winLength, mover, cell)
        // Infinity never draws, because a full board only counts as a draw in Classic.
        val isDraw = winLine == null &&
            (state.variant == Variant.CLASSIC) &&
            cells.all { it != null }

        // Map plus replaces only the mover's entry and leaves the opponent's history as it was.
        val newOrder = state.placedOrder + (mover to order.toList())
        return state.copy(
            cells = cells,
            placedOrder = newOrder,
            turn = mover.other,
            winner = if (winLine != null) mover else null,
            winLine = winLine.orEmpty(),
            isDraw = isDraw,
            lastVanished = vanished,
            lastPlaced = cell,
            moveCount = state.moveCount + 1
        )
    }

    /**
     * All winning lines on an [size] x [size] board where a win is [winLength]
     * in a row. Cached per (size, winLength) — the set is board-wide, not
     * position-relative, so it is a pure function of the config.
     */
    fun lines(size: Int, winLength: Int): List<List<Int>> {
        // For example, 3 x 3 with win 3 gives key 303, and 15 x 15 with win 5 gives 1505.
        val key = size * 100 + winLength
        return lineCache.getOrPut(key) { buildLines(size, winLength) }
    }

    private fun buildLines(size: Int, winLength: Int): List<List<Int>> {
        val n = size
        val k = winLength
        val lines = mutableListOf<List<Int>>()
        // Directions as (row, column) steps: down, right, down-right, down-left.
        // Valid whenever the tail end of an anchored K-run still fits on the
        // board, so only k <= n lengths ever produce lines; bigger K finds none.
        val dirs = listOf(1 to 0, 0 to 1, 1 to 1, 1 to -1)
        for (r in 0 until n) for (c in 0 until n) {
            for ((dr, dc) in dirs) {
                val endR = r + dr * (k - 1)
                val endC = c + dc * (k - 1)
                if (endR !in 0 until n || endC !in 0 until n) continue
                val run = (0 until k).map { i ->
                    val rr = r + dr * i
                    val cc = c + dc * i
                    // Cells are row-major, so (row 1, col 2) on a 3 x 3 board is index 5.
                    rr * n + cc
                }
                lines += run
            }
        }
        return lines
    }

    /** Returns the winning line (cell indices) if [mover] just won via [mover]'s move at [throughCell]. */
    private fun findWinLine(
        cells: List<Mark?>,
        size: Int,
        winLength: Int,
        mover: Mark,
        throughCell: Int
    ): List<Int>? {
        // The state before this move was not over, so any win must pass through the new mark, and
        // only those lines count.
        for (line in lines(size, winLength)) {
            if (throughCell in line && line.all { cells[it] == mover }) return line
        }
        return null
    }
}
