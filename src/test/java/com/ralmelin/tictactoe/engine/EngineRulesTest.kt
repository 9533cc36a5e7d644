/*
 * Exercises TicTacToeEngine's pure state transitions, TicTacToeAI's move choice and GameThemes
 * lookup, with no screen involved. Every game is built by playAll, which folds cell indexes
 * through TicTacToeEngine.play starting from a new game. Each case is therefore a plain list of
 * moves, with X and O alternating from the starting mark.
 */
package com.ralmelin.tictactoe.engine

import com.ralmelin.tictactoe.data.Difficulty
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.themes.GameThemes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {
    /**
     * Cells are indexes 0 to 8 read row by row, and start picks who opens, which lets a test have
     * O move first.
     */
    private fun playAll(variant: Variant, vararg cells: Int, start: Mark = Mark.X) =
        cells.fold(TicTacToeEngine.newGame(variant, startingMark = start)) { s, c -> TicTacToeEngine.play(s, c) }

    @Test fun movesAlternateAndIllegalMovesAreRejected() {
        val s = playAll(Variant.CLASSIC, 4, start = Mark.O)
        // Cell 4 is the centre, which cell addresses as row 1, column 1 counting from zero.
        assertEquals(Mark.O, s.cell(1, 1))
        assertEquals(Mark.X, s.turn)
        assertEquals(4, s.lastPlaced)
        // A rejected move returns the very same state object, so assertSame proves that nothing
        // changed.
        assertSame(s, TicTacToeEngine.play(s, 4))      // taken cell
        assertSame(s, TicTacToeEngine.play(s, 9))      // off the board
        assertEquals(8, TicTacToeEngine.legalMoves(s).size)
    }

    @Test fun winsAndDrawsEndTheGame() {
        // X takes 0, 1 and 2 while O takes 3 and 4, so X completes the top row on the fifth move.
        val won = playAll(Variant.CLASSIC, 0, 3, 1, 4, 2)
        assertEquals(Mark.X, won.winner)
        assertEquals(listOf(0, 1, 2), won.winLine)
        assertTrue(won.isOver)
        assertSame(won, TicTacToeEngine.play(won, 8))
        assertNull(won.blinkingCell)

        // X ends on 0, 2, 3, 7 and 8 and O on 1, 4, 5 and 6: all nine cells are filled and no line
        // of three belongs to one mark.
        val drawn = playAll(Variant.CLASSIC, 0, 1, 2, 4, 3, 5, 7, 6, 8)
        assertTrue(drawn.isDraw)
        assertNull(drawn.winner)
    }

    @Test fun infinityFadesTheOldestMarkAndNeverDraws() {
        // X: 0, 2, 7   O: 1, 3, 8 — X's oldest (0) blinks before X's 4th move.
        val three = playAll(Variant.INFINITY, 0, 1, 2, 3, 7, 8)
        assertEquals(0, three.blinkingCell)
        val fourth = TicTacToeEngine.play(three, 5)
        assertEquals(0, fourth.lastVanished)
        assertNull(fourth.cells[0])
        assertEquals(listOf(2, 7, 5), fourth.placedOrder[Mark.X])
        assertEquals(1, fourth.blinkingCell)             // now O's oldest blinks
        assertEquals(3, fourth.cells.count { it == Mark.X })

        // A long game keeps going: at most six marks stand, and no draw is ever called.
        val long = playAll(Variant.INFINITY, 0, 1, 2, 4, 3, 5, 7, 6, 8, 0, 1)
        assertFalse(long.isDraw)
        assertTrue(long.cells.count { it != null } <= 6)
    }

    @Test fun aiTakesAWinAndExpertBlocks() {
        // X has 0 and 1: X to move wins at 2 on every level.
        val xToWin = playAll(Variant.CLASSIC, 0, 3, 1, 4)
        // Difficulty.entries covers every level, so even the weakest level must take an immediate
        // win.
        for (d in Difficulty.entries) assertEquals(2, TicTacToeAI(d).chooseMove(xToWin))
        // O to move must block X's 0-1 row at 2.
        val oMustBlock = playAll(Variant.CLASSIC, 0, 4, 1)
        assertEquals(2, TicTacToeAI(Difficulty.EXPERT).chooseMove(oMustBlock))
        // bestMove is asserted on an EASY AI, apart from chooseMove, whose choice at that level is
        // not pinned down here.
        assertEquals(2, TicTacToeAI(Difficulty.EASY).bestMove(oMustBlock))
    }

    @Test fun themeLookupFallsBackToDefault() {
        assertEquals("Wood", GameThemes.byId("wood").name)
        // An unknown id gives back the DEFAULT instance itself.
        assertSame(GameThemes.DEFAULT, GameThemes.byId("gone"))
        assertEquals(6, GameThemes.ALL.size)
        // Paper needs no unlocked id, while wood counts as unlocked only once its id is in the
        // set.
        assertTrue(GameThemes.isUnlocked(GameThemes.byId("paper"), emptySet()))
        assertFalse(GameThemes.isUnlocked(GameThemes.byId("wood"), emptySet()))
        assertTrue(GameThemes.isUnlocked(GameThemes.byId("wood"), setOf("wood")))
    }
}
