/*
 * Plays real matches through MainActivity: against the AI, Pass & Play, Infinity, and a game with
 * sound and haptic feedback. Every test starts from a cleared profile set to X_FIRST, so the
 * player always makes the first move. The board is read through cell content descriptions: marks
 * counts cells whose description contains ", X", ", O" or ", empty", and cell taps a cell by index
 * whatever it holds. The sound check reads SoundManager's private cache by reflection, keyed by an
 * effect name and a pitch.
 */
package com.ralmelin.tictactoe.ui

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.ralmelin.tictactoe.MainActivity
import com.ralmelin.tictactoe.audio.SoundManager
import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.profile.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game screen's jobs (vs AI, Pass & Play, Infinity, sound and haptics), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container: AppContainer
        get() = MainActivity::class.java.getDeclaredField("container").apply { isAccessible = true }.get(rule.activity) as AppContainer

    private fun profile(): ProfileState = runBlocking { container.profileRepo.current() }

    // The app's DataStore outlives a test: start each from a new profile where X always opens.
    @Before fun clearProfile() {
        runBlocking {
            rule.activity.dataStore.edit { it.clear() }
            container.profileRepo.setFirstPlayerRule(FirstPlayerRule.X_FIRST)
        }
        rule.waitForIdle()
    }

    /**
     * Counts every node whose text contains the string, so labels with extra words still match.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun marks(m: String) = rule.onAllNodes(hasContentDescription(", $m", substring = true)).fetchSemanticsNodes().size
    private fun shows(text: String) = rule.waitUntil(5_000) { count(text) > 0 }

    private fun tap(text: String) {
        shows(text)
        val node = rule.onNodeWithText(text, substring = true)
        runCatching { node.performScrollTo() }                    // only inside a scrolling screen
        node.performClick()
        rule.waitForIdle()
    }

    private fun cell(i: Int) {
        // The trailing comma with substring matching finds the cell whatever mark it holds.
        rule.onNodeWithContentDescription("Row ${i / 3 + 1} column ${i % 3 + 1},", substring = true).performClick()
        rule.waitForIdle()
    }

    private fun startPassPlay() {
        tap("PLAY"); tap("Pass & Play"); tap("PLAY"); tap("START MATCH")
    }

    @Test fun vsAiAnswersUndoesHintsAndRecordsTheResult() {
        tap("PLAY"); tap("Easy"); tap("PLAY")
        shows("Classic · vs AI")
        cell(0)
        // Polls because the AI answers after a pause.
        rule.waitUntil(5_000) { marks("O") == 1 }                  // the AI answers after its pause
        // Undo takes back both the player's move and the AI's reply, leaving all nine cells empty.
        tap("Undo")
        assertEquals(9, marks("empty"))
        tap("Hint")
        // A hint costs 25, taking the balance from 100 to 75; spending 60 more leaves 15, which is
        // too few for another hint.
        rule.waitUntil(5_000) { profile().coins == 75 }
        runBlocking { container.profileRepo.spendCoins(60) }
        tap("Hint")
        shows("Not enough coins")
        cell(4)
        rule.waitUntil(5_000) { marks("O") == 1 }
        tap("Restart")
        assertEquals(9, marks("empty"))

        // Any outcome is accepted: on the player's turn, with no AI move pending, the loop takes
        // the first empty cell, then waits for the AI or for the result.
        while (count("REMATCH") == 0) {
            if (marks("X") == marks("O") && count("AI is thinking") == 0 && marks("empty") > 0) {
                rule.onAllNodes(hasContentDescription("empty", substring = true))[0].performClick()
            }
            rule.waitUntil(5_000) { count("REMATCH") > 0 || marks("X") == marks("O") && count("AI is thinking") == 0 }
        }
        // Maps the result to coins: 10 for a win, 2 for a draw, nothing for a loss.
        val earned = when {
            count("PLAYER WINS!") > 0 -> 10
            count("IT'S A DRAW") > 0 -> 2
            else -> 0
        }
        if (earned > 0) shows("+$earned 🪙 earned")
        rule.waitUntil(5_000) { profile().stat(Variant.CLASSIC, GameMode.VS_AI).played == 1 }
        // The 15 coins left after the hint and the spend, plus whatever the match earned.
        assertEquals(15 + earned, profile().coins)
        tap("Home")
        tap("PLAY")
        shows("Played")
    }

    @Test fun passAndPlayNamesTheWinnerAndRematchSwapsTheOpener() {
        tap("PLAY"); tap("Pass & Play"); tap("PLAY")
        // Only the field holding "Player 2" is renamed, so the first player keeps "Player".
        rule.onNode(hasSetTextAction() and hasText("Player 2")).performTextReplacement("Bob")
        tap("START MATCH")
        shows("Player's turn")
        // X, the first player, takes 0, 1 and 2 against O's 3 and 4 and wins on the top row.
        listOf(0, 3, 1, 4, 2).forEach(::cell)
        shows("PLAYER WINS!")
        // After the swap, Bob opens the new board.
        tap("Rematch · swap who starts")
        shows("Bob's turn")
        assertEquals(9, marks("empty"))
    }

    @Test fun infinityRemovesTheOldestMarkAndCoachesOnce() {
        tap("PLAY"); tap("Infinity"); tap("Pass & Play"); tap("PLAY"); tap("START MATCH")
        // Dismissing the coach is stored in the profile, so it is not shown again.
        tap("Let's go")
        rule.waitUntil(5_000) { profile().infinityCoachSeen }
        // X ends on 0, 8 and 6 and O on 4, 2 and 1, with no line completed, so cell 0 is X's
        // oldest mark.
        listOf(0, 4, 8, 2, 6, 1).forEach(::cell)
        rule.onNodeWithContentDescription("Row 1 column 1, X").assertExists()
        cell(5)                                                   // X's 4th mark: the oldest (0) goes
        rule.onNodeWithContentDescription("Row 1 column 1, empty").assertExists()
        assertEquals(listOf(3, 3), listOf(marks("X"), marks("O")))

        // Back leaves the game; starting the match again must skip the coach that has already been
        // seen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        tap("START MATCH")
        assertEquals(0, count("Let's go"))
    }

    @Test fun soundFollowsSettingAndPitchAndHapticsFollowPlacement() {
        val sound = container.sound
        @Suppress("UNCHECKED_CAST")
        val cache = SoundManager::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(sound) as Map<String, ShortArray>
        fun rendered(key: String) = synchronized(cache) { key in cache }

        startPassPlay()
        cell(0)
        rule.waitUntil(5_000) { rendered("PLACE_X@1.00") }
        // Placing a mark fires TEXT_HANDLE_MOVE haptic feedback on the Compose view.
        assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, shadowOf(composeView(rule.activity.window.decorView)).lastHapticFeedbackPerformed())

        runBlocking { container.profileRepo.setSound(false) }
        rule.waitUntil(5_000) { !sound.enabled }
        // With sound off, no sound is rendered for O's move, which the final check confirms.
        cell(3)                                                   // silent: O's placement is never rendered
        runBlocking { container.profileRepo.setTheme("minimal"); container.profileRepo.setSound(true) }
        rule.waitUntil(5_000) { sound.enabled && sound.pitch == 0.85f }
        // X completes the top row with 0, 1 and 2, so the win sound is rendered at the new pitch
        // as well.
        listOf(1, 4, 2).forEach(::cell)
        rule.waitUntil(5_000) { rendered("PLACE_X@0.85") && rendered("PLACE_O@0.85") && rendered("WIN@0.85") }
        assertFalse(rendered("PLACE_O@1.00"))
    }

    /**
     * Depth-first search by class simple name; casting a non-group throws, which counts as no
     * match, and first() fails if no such view exists.
     */
    private fun composeView(v: View): View =
        if (v.javaClass.simpleName == "AndroidComposeView") v
        else (0 until (v as ViewGroup).childCount).asSequence().mapNotNull { i ->
            runCatching { composeView(v.getChildAt(i)) }.getOrNull()
        }.first()
}
