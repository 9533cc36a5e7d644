/*
 * One immutable value for the player's name, avatar, coins, themes, per-variant-and-mode stats,
 * daily-reward day and settings.
 */
package com.ralmelin.tictactoe.profile

import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Variant
import java.time.LocalDate

/**
 * Whole local profile. Stats are keyed by "VARIANT:MODE", so each variant and mode
 * keeps its own record.
 */
data class ProfileState(
    val name: String = "Player",
    val avatar: String = Avatars.DEFAULT,
    val coins: Int = Economy.STARTING_COINS,
    val themeId: String = "neon",
    val unlockedThemes: Set<String> = emptySet(),
    val stats: Map<String, StatLine> = emptyMap(),
    val lastDailyRewardDay: Long = 0,
    val infinityCoachSeen: Boolean = false,
    val settings: GameSettings = GameSettings(),
) {
    /**
     * A missing key yields an all-zero StatLine instead of null.
     */
    fun stat(variant: Variant, mode: GameMode): StatLine =
        stats[statKey(variant, mode)] ?: StatLine()

    /**
     * Compares today's epoch day on the device clock with the stored day, so the default 0 allows
     * a reward at once and it reopens each new local day.
     */
    val dailyRewardAvailable: Boolean
        get() = LocalDate.now().toEpochDay() > lastDailyRewardDay

    companion object {
        fun statKey(variant: Variant, mode: GameMode) = "${variant.name}:${mode.name}"
    }
}
