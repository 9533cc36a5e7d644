/*
 * Keeps the player's profile, coin balance, theme unlocks, daily-reward day, settings and
 * per-variant, per-mode statistics in the app's single Preferences DataStore. Reads go through the
 * profile flow, which turns the stored preferences into a ProfileState and fills in defaults for
 * any key that has never been written. Each write runs in its own DataStore edit transaction. The
 * coin, unlock, reward and stats updates read the current balance inside that transaction, so the
 * read and the write commit together. Statistics are kept as one encoded StatLine string per
 * variant and mode pair.
 */
package com.ralmelin.tictactoe.profile

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.Difficulty
import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Variant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one Preferences DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "profile")

/**
 * Persists the player profile, settings and per-variant/mode stats in DataStore.
 */
class ProfileRepository(private val context: Context) {

    // These strings are the names the values are stored under, so renaming one makes values saved
    // under the old name unreadable.
    private object Keys {
        val NAME = stringPreferencesKey("name")
        val AVATAR = stringPreferencesKey("avatar")
        val COINS = intPreferencesKey("coins")
        val THEME = stringPreferencesKey("theme")
        val UNLOCKED = stringSetPreferencesKey("unlocked_themes")
        val DAILY_DAY = longPreferencesKey("daily_reward_day")     // epoch-day of last claim
        val COACH_INFINITY = booleanPreferencesKey("coach_infinity")
        val SOUND = booleanPreferencesKey("sound")
        val HAPTICS = booleanPreferencesKey("haptics")
        val REDUCED_MOTION = booleanPreferencesKey("reduced_motion")
        val FIRST_PLAYER = stringPreferencesKey("first_player_rule")
        val DEVICE_ID = stringPreferencesKey("device_id")

        // Stats are stored as one encoded string per variant+mode.
        fun stat(key: String) = stringPreferencesKey("stat_$key")
    }

    // Holds one stat key for each Variant and GameMode pair, for instance twelve for three
    // variants and four modes; profile reads only these keys.
    private val allStatKeys: List<String> = Variant.entries.flatMap { v ->
        GameMode.entries.map { m -> ProfileState.statKey(v, m) }
    }

    // Emits again on every DataStore change; pairs with no saved stat line are left out of the
    // stats map rather than shown as zero.
    val profile: Flow<ProfileState> = context.dataStore.data.map { prefs ->
        ProfileState(
            name = prefs[Keys.NAME] ?: "Player",
            avatar = prefs[Keys.AVATAR] ?: Avatars.DEFAULT,
            coins = prefs[Keys.COINS] ?: Economy.STARTING_COINS,
            themeId = prefs[Keys.THEME] ?: "neon",
            unlockedThemes = prefs[Keys.UNLOCKED] ?: emptySet(),
            stats = allStatKeys.mapNotNull { key ->
                prefs[Keys.stat(key)]?.let { key to StatLine.decode(it) }
            }.toMap(),
            lastDailyRewardDay = prefs[Keys.DAILY_DAY] ?: 0L,
            infinityCoachSeen = prefs[Keys.COACH_INFINITY] ?: false,
            settings = GameSettings(
                sound = prefs[Keys.SOUND] ?: true,
                haptics = prefs[Keys.HAPTICS] ?: true,
                reducedMotion = prefs[Keys.REDUCED_MOTION] ?: false,
                firstPlayerRule = prefs[Keys.FIRST_PLAYER]
                    ?.let { runCatching { FirstPlayerRule.valueOf(it) }.getOrNull() }
                    ?: FirstPlayerRule.RANDOM,
            ),
        )
    }

    // ---- plain field setters ----
    suspend fun setName(name: String) = context.dataStore.edit { it[Keys.NAME] = name.trim().take(16).dropLastWhile { it.isHighSurrogate() }.ifBlank { "Player" } }
    // Stores the value as given, unlike setName, which trims, truncates and defaults.
    suspend fun setAvatar(avatar: String) = context.dataStore.edit { it[Keys.AVATAR] = avatar }
    suspend fun setTheme(themeId: String) = context.dataStore.edit { it[Keys.THEME] = themeId }

    // ---- coins ----
    suspend fun addCoins(amount: Int) = context.dataStore.edit {
        // A balance that was never saved starts from the starting coins, and a negative amount can
        // lower it; the result is clamped, so 10 plus -25 gives -15, stored as 0.
        val balance = (it[Keys.COINS] ?: Economy.STARTING_COINS) + amount
        it[Keys.COINS] = balance.coerceAtLeast(0)
    }

    /** Spend coins; returns false (no change) if the balance is short. */
    suspend fun spendCoins(amount: Int): Boolean {
        // The lambda can't return a value through edit, so it reports success through this
        // captured flag.
        var ok = false
        context.dataStore.edit {
            val balance = it[Keys.COINS] ?: Economy.STARTING_COINS
            // With a balance of 30 and an amount of 50 nothing is written and the call returns
            // false.
            if (balance >= amount) { it[Keys.COINS] = balance - amount; ok = true }
        }
        return ok
    }

    suspend fun unlockTheme(themeId: String, price: Int): Boolean {
        var ok = false
        // Charging the price, adding the theme to the unlocked set and selecting it happen in one
        // transaction, so either all three are saved or none is.
        context.dataStore.edit {
            val balance = it[Keys.COINS] ?: Economy.STARTING_COINS
            if (balance >= price) {
                it[Keys.COINS] = balance - price
                it[Keys.UNLOCKED] = (it[Keys.UNLOCKED] ?: emptySet()) + themeId
                it[Keys.THEME] = themeId
                ok = true
            }
        }
        return ok
    }

    /** Grant today's free coins once per calendar day. Returns the reward, or null if already claimed today. */
    suspend fun claimDailyReward(): Int? {
        // Uses the device's local calendar date as an epoch day, so the reward resets at local
        // midnight.
        val today = LocalDate.now().toEpochDay()
        var reward: Int? = null
        context.dataStore.edit {
            val last = it[Keys.DAILY_DAY] ?: 0L
            // A strict comparison: a second claim on the same day returns null, and so does a
            // claim after the clock is set back before the last claim.
            if (today > last) {
                it[Keys.DAILY_DAY] = today
                reward = Economy.DAILY_REWARD
                it[Keys.COINS] = (it[Keys.COINS] ?: Economy.STARTING_COINS) + Economy.DAILY_REWARD
            }
        }
        return reward
    }

    // ---- stats ----

    /**
     * Record a finished match in the stats for its variant and mode and award its coins.
     * Returns the coins awarded.
     */
    suspend fun recordResult(
        variant: Variant,
        mode: GameMode,
        outcome: MatchOutcome,
        difficulty: Difficulty = Difficulty.MEDIUM,
    ): Int {
        // The reward is chosen before the edit. The else branch covers every mode not listed, and
        // any loss earns nothing.
        val coins = when (outcome) {
            MatchOutcome.WON -> when (mode) {
                GameMode.VS_AI -> Economy.winVsAi(difficulty)
                GameMode.LAN -> Economy.WIN_LAN
                GameMode.ONLINE -> Economy.WIN_ONLINE
                else -> Economy.WIN_PASS_PLAY
            }
            MatchOutcome.DRAWN -> Economy.DRAW_REWARD
            MatchOutcome.LOST -> 0
        }
        val key = ProfileState.statKey(variant, mode)
        context.dataStore.edit { prefs ->
            val cur = StatLine.decode(prefs[Keys.stat(key)])
            // A win extends the streak; a draw or a loss resets it. From a current streak of 3 and
            // a best of 5, a win gives 4 and the best stays 5.
            val newStreak = if (outcome == MatchOutcome.WON) cur.currentStreak + 1 else 0
            prefs[Keys.stat(key)] = cur.copy(
                played = cur.played + 1,
                won = cur.won + if (outcome == MatchOutcome.WON) 1 else 0,
                lost = cur.lost + if (outcome == MatchOutcome.LOST) 1 else 0,
                drawn = cur.drawn + if (outcome == MatchOutcome.DRAWN) 1 else 0,
                bestStreak = maxOf(cur.bestStreak, newStreak),
                currentStreak = newStreak,
            ).encode()
            // The coins key is written only when the reward is positive.
            if (coins > 0) prefs[Keys.COINS] = (prefs[Keys.COINS] ?: Economy.STARTING_COINS) + coins
        }
        return coins
    }

    // Sets a flag that nothing here clears again.
    suspend fun markInfinityCoachSeen() = context.dataStore.edit { it[Keys.COACH_INFINITY] = true }

    // ---- settings ----
    suspend fun setSound(on: Boolean) = context.dataStore.edit { it[Keys.SOUND] = on }
    suspend fun setHaptics(on: Boolean) = context.dataStore.edit { it[Keys.HAPTICS] = on }
    suspend fun setReducedMotion(on: Boolean) = context.dataStore.edit { it[Keys.REDUCED_MOTION] = on }
    // Saves the enum's name; profile parses it with valueOf and falls back to RANDOM if the stored
    // name no longer matches a constant.
    suspend fun setFirstPlayerRule(rule: FirstPlayerRule) = context.dataStore.edit { it[Keys.FIRST_PLAYER] = rule.name }

    /** A stable per-install id, created and stored on first use. */
    suspend fun ensureDeviceId(): String {
        // Returns the saved id if there is one; otherwise a random UUID is generated and saved by
        // a separate edit after this read.
        context.dataStore.data.first()[Keys.DEVICE_ID]?.let { return it }
        val id = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.DEVICE_ID] = id }
        return id
    }

    // Returns a one-time snapshot of the current profile for callers that don't collect the flow.
    suspend fun current(): ProfileState = profile.first()
}
