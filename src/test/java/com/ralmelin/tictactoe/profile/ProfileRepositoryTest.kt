/*
 * Checks ProfileRepository's coin economy, daily reward, per-variant statistics and name rules
 * against the app's real DataStore under Robolectric. After each write the tests read the profile
 * back through current(), so the assertions check stored values and not only what a call returned.
 */
package com.ralmelin.tictactoe.profile

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.tictactoe.data.Difficulty
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Variant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = ProfileRepository(context)

    // The app's DataStore lives for the whole test JVM, so each test starts from a cleared profile.
    @Before fun clear() = runBlocking { context.dataStore.edit { it.clear() }; Unit }

    @Test fun coinsAreSpentOnlyWhenTheBalanceCovers() = runBlocking {
        assertEquals(Economy.STARTING_COINS, repo.current().coins)
        // The starting balance is 100: spending 101 fails, while 100 succeeds and leaves 0.
        assertFalse(repo.spendCoins(101))
        assertTrue(repo.spendCoins(100))
        assertEquals(0, repo.current().coins)
        // A failed unlock leaves the theme at neon.
        assertFalse(repo.unlockTheme("wood", 200))
        assertEquals("neon", repo.current().themeId)
        repo.addCoins(250)
        // 250 minus the price of 200 leaves 50, and a successful unlock also selects the theme.
        assertTrue(repo.unlockTheme("wood", 200))
        val p = repo.current()
        assertEquals(50, p.coins)
        assertEquals("wood", p.themeId)
        assertEquals(setOf("wood"), p.unlockedThemes)
    }

    @Test fun dailyRewardOncePerDay() = runBlocking {
        assertTrue(repo.current().dailyRewardAvailable)
        // 100 plus the reward comes to 150, and a second claim on the same day returns null.
        assertEquals(Economy.DAILY_REWARD, repo.claimDailyReward())
        assertNull(repo.claimDailyReward())
        val p = repo.current()
        assertEquals(150, p.coins)
        assertFalse(p.dailyRewardAvailable)
    }

    @Test fun resultsAreRecordedPerVariantAndModeWithStreaks() = runBlocking {
        // Rewards here are 80 for an Expert win, 10 for an Easy win, 0 for a loss and 2 for a
        // draw; the two wins bring the streak to 2, and the loss resets it.
        assertEquals(80, repo.recordResult(Variant.CLASSIC, GameMode.VS_AI, MatchOutcome.WON, Difficulty.EXPERT))
        assertEquals(10, repo.recordResult(Variant.CLASSIC, GameMode.VS_AI, MatchOutcome.WON, Difficulty.EASY))
        assertEquals(0, repo.recordResult(Variant.CLASSIC, GameMode.VS_AI, MatchOutcome.LOST))
        assertEquals(2, repo.recordResult(Variant.CLASSIC, GameMode.VS_AI, MatchOutcome.DRAWN))
        val p = repo.current()
        assertEquals(StatLine(played = 4, won = 2, lost = 1, drawn = 1, bestStreak = 2, currentStreak = 0),
            p.stat(Variant.CLASSIC, GameMode.VS_AI))
        assertEquals(StatLine(), p.stat(Variant.INFINITY, GameMode.VS_AI))
        // Starting coins plus every reward: 100 + 92 = 192.
        assertEquals(100 + 80 + 10 + 2, p.coins)
    }

    @Test fun namesAreTrimmedCappedAndNeverBlank() = runBlocking {
        repo.setName("   A very long player name  ")
        // Trimming gives "A very long player name", which is cut to its first 16 characters.
        assertEquals("A very long play", repo.current().name)
        repo.setName("   ")
        // A name that is blank after trimming falls back to "Player".
        assertEquals("Player", repo.current().name)
    }
}
