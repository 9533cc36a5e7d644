package com.ralmelin.tictactoe.engine

import com.ralmelin.tictactoe.data.Difficulty
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import kotlin.math.abs
import kotlin.random.Random

/**
 * An on-device opponent. It uses a depth-limited minimax search with
 * alpha-beta pruning and a static evaluation that accounts for the
 * vanishing rule of [Variant.INFINITY].
 */
class TicTacToeAI(
    private val difficulty: Difficulty,
    private val rng: Random = Random.Default,
) {
    private companion object {
        /** Base score for a position that is already won or lost. */
        const val WIN_SCORE = 100_000
    }

    /**
     * Choose a move for the side currently to play in [state].
     * Precondition: the game isn't over and it is genuinely this side's turn.
     */
    fun chooseMove(state: GameState): Int {
        val legal = TicTacToeEngine.legalMoves(state)
        require(legal.isNotEmpty()) { "chooseMove called on a finished game" }
        if (legal.size == 1) return legal.first()

        // Every level takes a win the instant it exists.
        val winNow = immediateWin(state)
        // Checked before the Easy branch, so Easy also never misses an immediate win.
        if (winNow != null) return winNow

        // Easy plays deliberately weak moves instead of searching.
        if (difficulty == Difficulty.EASY) {
            return easyMove(state, legal)
        }

        val depth = searchDepth(state)
        val ranked = rankedMoves(state, depth)

        // Humanise upper levels with an occasional second-best move.
        val blunderChance = when (difficulty) {
            Difficulty.MEDIUM -> 0.25
            Difficulty.HARD -> 0.08
            else -> 0.0
        }
        // The size check comes first, so the random draw is skipped when there is no alternative.
        if (ranked.size > 1 && rng.nextDouble() < blunderChance) {
            val alt = ranked[1].first
            // Medium takes the alternative outright; other levels only take
            // it when it doesn't hand the opponent an immediate win.
            val safe = difficulty == Difficulty.MEDIUM || !losesImmediately(state, alt)
            if (safe) return alt
        }
        return ranked.first().first
    }

    /**
     * The strongest move the search finds for [state], searched at the
     * deepest depth the variant allows.
     */
    fun bestMove(state: GameState): Int {
        val winNow = immediateWin(state)
        if (winNow != null) return winNow
        return rankedMoves(state, expertDepth(state)).first().first
    }

    /**
     * Beginner move selection: a random legal move, blocking the opponent's
     * immediate win only some of the time.
     */
    private fun easyMove(state: GameState, legal: List<Int>): Int {
        if (rng.nextDouble() < 0.35) {
            // Flipping the turn asks which cell would win for the opponent if they moved now.
            val threat = immediateWin(state.copy(turn = state.turn.other))
            if (threat != null && threat in legal) return threat
        }
        return legal.random(rng)
    }
    private fun searchDepth(state: GameState): Int = when (state.variant) {
        // Tic Tac Toe is bounded small enough to be solved exactly.
        Variant.CLASSIC -> 9
        Variant.INFINITY -> when (difficulty) {
            Difficulty.MEDIUM -> 3
            Difficulty.HARD -> 5
            Difficulty.EXPERT -> 7
            // Easy does not reach this path.
            Difficulty.EASY -> 2
        }
    }

    /**
     * Ignores difficulty and always uses the Expert depth for the variant.
     */
    private fun expertDepth(state: GameState): Int = if (state.variant == Variant.CLASSIC) 9 else 7

    /**
     * Scores every candidate move by a minimax search of the replies.
     * Returning all of them, not just the best, is what lets the caller
     * choose playable alternatives for Medium and Hard mistakes.
     */
    private fun rankedMoves(state: GameState, depth: Int): List<Pair<Int, Int>> {
        val me = state.turn
        return orderedMoves(state).map { move ->
            val next = TicTacToeEngine.play(state, move)
            // Each root move gets its own full window instead of sharing alpha. Every score is
            // then an exact value at this depth, and the second entry is a true runner-up.
            val score = alphaBeta(
                next,
                depth - 1,
                Int.MIN_VALUE,
                Int.MAX_VALUE,
                me,
            )
            move to score
        }.sortedByDescending { it.second }
    }

    /**
     * Depth-limited alpha-beta with a two-part terminal value.
     *
     * Reaching a state where a side has already won gets +/-[WIN_SCORE],
     * weighted by the remaining depth so that a win found sooner is
     * preferred over a win found later. A state where there is no winner at
     * the horizon gets a heuristic value instead.
     */
    private fun alphaBeta(
        state: GameState,
        depth: Int,
        alphaIn: Int,
        betaIn: Int,
        me: Mark,
    ): Int {
        var alpha = alphaIn
        var beta = betaIn
        val winner = state.winner
        if (winner != null) {
            // Remaining depth grows the closer the win is to the root. A win with 6 plies left
            // scores 100,006 and one with 2 left scores 100,002, so faster wins and slower losses
            // rank higher.
            val depthBonus = depth // deeper remaining depth = found faster = better
            return if (winner == me) WIN_SCORE + depthBonus else -WIN_SCORE - depthBonus
        }
        if (state.isDraw) return 0
        if (depth <= 0) return evaluate(state, me)

        val maximizing = state.turn == me
        var best = if (maximizing) Int.MIN_VALUE else Int.MAX_VALUE

        for (move in orderedMoves(state)) {
            val child = TicTacToeEngine.play(state, move)
            val score = alphaBeta(child, depth - 1, alpha, beta, me)
            if (maximizing) {
                if (score > best) best = score
                if (best > alpha) alpha = best
            } else {
                if (score < best) best = score
                if (best < beta) beta = best
            }
            if (beta <= alpha) break
        }
        return best
    }

    /**
     * Move ordering: exploring the strongest-looking moves first is what
     * makes alpha-beta actually prune. Centre before corner before edge.
     */
    private fun orderedMoves(state: GameState): List<Int> {
        val size = state.size
        val centre = (size - 1) / 2.0
        // sortedByDescending is stable, so cells with equal rank keep legalMoves order.
        return TicTacToeEngine.legalMoves(state)
            .sortedByDescending { cell ->
                val row = cell / size
                val col = cell % size
                val distFromCentre = abs(row - centre) + abs(col - centre)
                val isCorner = (row == 0 || row == size - 1) && (col == 0 || col == size - 1)
                when {
                    // The centre is (size - 1) / 2.0, e.g. 1.0 on a 3 by 3 board. Only the exact
                    // centre cell of an odd board is under 0.75 away; on even boards every cell is
                    // at least 1.0 away.
                    distFromCentre < 0.75 -> 2.0 // centre cell (odd sized boards)
                    isCorner -> 1.0
                    else -> 0.0
                }
            }
    }

    /**
     * Static evaluation from the perspective of [me]: positive favours me.
     * Counts lines not blocked by the other side and their fill, where a
     * stone that is about to vanish counts only 0.6, then adds a centre
     * term and a side-to-move term.
     */
    private fun evaluate(state: GameState, me: Mark): Int {
        val opp = me.other
        var score = 0
        val myVanishing = state.vanishingCellFor(me)
        val oppVanishing = state.vanishingCellFor(opp)
        for (line in TicTacToeEngine.lines(state.size, state.winLength)) {
            var mine = 0.0
            var theirs = 0.0
            for (cell in line) {
                val mark = state.cells[cell]
                if (mark == me) {
                    mine += if (myVanishing == null || cell != myVanishing) 1.0 else 0.6
                } else if (mark == opp) {
                    theirs += if (oppVanishing == null || cell != oppVanishing) 1.0 else 0.6
                }
            }
            // A line is only worth anything if it's still completable by
            // its owner (not blocked by the other side).
            if (theirs == 0.0) score += lineValue(mine)
            if (mine == 0.0) score -= lineValue(theirs)
        }
        // On a 3 by 3 board this is index 4, the middle cell; on an even board, a middle cell.
        val centre = (state.size / 2) * (state.size + 1)
        val centreMark = state.cells[centre]
        if (centreMark == me) {
            score += 6
        } else if (centreMark == opp) {
            score -= 6
        }
        // Tempo term: the side to move gets 4 points.
        score += if (state.turn == me) 4 else -4
        return score
    }

    private fun lineValue(count: Double): Int = when {
        // A vanishing stone weighs 0.6. Two solid stones make 2.0 and score 40, a solid stone plus
        // the vanishing one makes 1.6 and scores only 12, and a lone vanishing stone scores 2.
        count >= 2.0 -> 40
        count >= 1.2 -> 12
        count >= 1.0 -> 5
        count > 0.0 -> 2
        else -> 0
    }

    /** A move that wins the side to move outright, if one exists. */
    private fun immediateWin(state: GameState): Int? {
        val mark = state.turn
        return TicTacToeEngine.legalMoves(state).firstOrNull { move ->
            TicTacToeEngine.play(state, move).winner == mark
        }
    }

    /**
     * True when playing [move] hands the opponent an immediate win.
     */
    private fun losesImmediately(state: GameState, move: Int): Boolean {
        val after = TicTacToeEngine.play(state, move)
        // A move that ends the game leaves the opponent no reply.
        if (after.isOver) return false
        return immediateWin(after) != null
    }
}
