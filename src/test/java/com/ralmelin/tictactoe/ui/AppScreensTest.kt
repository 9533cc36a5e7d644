/*
 * Walks MainActivity's screens outside the game and checks both what is shown and what
 * ProfileRepository stored. The private container field is read by reflection from rule.activity
 * each time it is used. Text is looked up through onAllNodesWithTextCount over the unmerged tree,
 * so text nested inside merged buttons still counts.
 */
package com.ralmelin.tictactoe.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.ralmelin.tictactoe.MainActivity
import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.profile.MatchOutcome
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.profile.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, daily reward, profile, themes, hub and back, driven through MainActivity's screens. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container: AppContainer
        get() = MainActivity::class.java.getDeclaredField("container").apply { isAccessible = true }.get(rule.activity) as AppContainer

    private fun profile(): ProfileState = runBlocking { container.profileRepo.current() }

    // The app's DataStore outlives a test, so each test starts from a new profile.
    @Before fun clearProfile() {
        // Waiting for idle lets the screens recompose from the empty profile before the test
        // starts.
        runBlocking { rule.activity.dataStore.edit { it.clear() } }
        rule.waitForIdle()
    }

    private fun shows(text: String) = rule.waitUntil(5_000) {
        // Polls for up to five seconds until some node holds exactly this text.
        rule.onAllNodesWithTextCount(text) > 0
    }

    private fun tap(text: String, scroll: Boolean = true) {
        shows(text)
        val node = rule.onNodeWithText(text)
        // scroll = false is for nodes outside a scrolling screen, such as dialogs or the top bar,
        // where performScrollTo would fail.
        if (scroll) node.performScrollTo()
        node.performClick()
        rule.waitForIdle()
    }

    @Test fun startShowsDefaultProfileAndDailyRewardClaimsOnce() {
        listOf("Player", "🦊", "100", "TIC TAC TOE", "PLAY", "vs AI", "2 Players", "Wi-Fi", "Themes").forEach { shows(it) }
        tap("🎁", scroll = false)
        shows("Daily reward: +50 coins!")
        shows("150")
        // The balance label also claims the reward; on a second claim the same day it only shows
        // the notice.
        tap("150", scroll = false)
        shows("Daily reward already claimed — come back tomorrow!")
        assertEquals(150, profile().coins)
    }

    @Test fun profileChangesAreSavedAndSurviveARestart() {
        tap("Tap to edit profile", scroll = false)
        // The name field starts as "Player"; the new name is trimmed and cut to 16 characters,
        // giving "Zoe the Brave an".
        rule.onNodeWithText("Player").performTextReplacement("  Zoe the Brave and Bold  ")
        tap("🐼")
        // Each tap flips a default, leaving sound and haptics off and reduced motion on.
        tap("Sound"); tap("Reduced motion"); tap("Haptics")
        tap(FirstPlayerRule.X_FIRST.title)
        // Waits until the last tap is stored before the profile is checked.
        rule.waitUntil(5_000) { profile().settings.firstPlayerRule == FirstPlayerRule.X_FIRST }
        assertFalse(container.sound.enabled)

        // Recreating rebuilds the activity, so the name, avatar and settings shown next are read
        // back from storage.
        rule.activityRule.scenario.recreate()
        shows("Zoe the Brave an")
        shows("🐼")
        val p = profile()
        assertEquals("Zoe the Brave an", p.name)
        assertEquals(listOf(false, false, true), listOf(p.settings.sound, p.settings.haptics, p.settings.reducedMotion))
        assertFalse(container.sound.enabled)
    }

    @Test fun themesApplyFreeOnesAndUnlockPricedOnesWithCoins() {
        tap("Themes")
        shows("Candy")
        tap("Dark Minimal")
        rule.waitUntil(5_000) { profile().themeId == "minimal" }
        // Selecting Dark Minimal sets the sound pitch to 0.85.
        rule.waitUntil(5_000) { container.sound.pitch == 0.85f }

        tap("Wood")
        shows("Unlock Wood?")
        // Wood costs 200: 100 coins fall short, and after 150 more the unlock leaves 50.
        tap("Unlock", scroll = false)
        val short = "Not enough coins — win games or claim the daily reward!"
        tap(short, scroll = false)          // the notice goes on a tap
        rule.waitUntil(5_000) { rule.onAllNodesWithTextCount(short) == 0 }
        assertEquals("minimal", profile().themeId)

        runBlocking { container.profileRepo.addCoins(150) }
        tap("Wood")
        tap("Unlock", scroll = false)
        shows("Wood unlocked!")
        val p = profile()
        assertEquals(listOf("wood", 50), listOf(p.themeId, p.coins))
    }

    @Test fun hubShowsRulesRecordThemesAndPlayGoesOnByMode() {
        // The seeded Infinity win gives the hub a record to show.
        runBlocking { container.profileRepo.recordResult(Variant.INFINITY, GameMode.VS_AI, MatchOutcome.WON) }
        tap("PLAY")
        shows("Choose your game")
        tap("Infinity", scroll = false)
        shows(Variant.INFINITY.tagline)
        listOf("Played", "Won", "Lost", "Best streak").forEach { shows(it) }
        // The record for this variant lists no Drawn row.
        assertEquals(0, rule.onAllNodesWithTextCount("Drawn"))
        tap("How to play")
        shows("How to play — Infinity")
        tap("Got it", scroll = false)
        tap("Theme 🎨")
        shows("Dark Minimal")
        // Back on the theme screen returns to the hub.
        rule.onNodeWithContentDescription("Back").performClick()
        tap("Pass & Play")
        tap("PLAY")
        shows("Who's playing?")

        // The system back button pops the stack screen by screen, and at Home it goes to the activity.
        rule.activity.onBackPressedDispatcher.onBackPressed(); shows("Choose your game")
        rule.activity.onBackPressedDispatcher.onBackPressed(); shows("Tap to edit profile")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }
}

/**
 * Counts nodes across the unmerged tree whose text equals the given string exactly.
 */
private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
