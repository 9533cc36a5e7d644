/*
 * Exposes saved game settings and win and draw counters as flows read from the context's
 * preferences store, and writes them back through suspend functions. Each flow maps every store
 * snapshot and falls back to a default when a key is absent, so collectors get a new value after
 * each edit. Each write runs as one edit call. updateStatistics overwrites the totals with the
 * values it is given, so a caller that wants to record a result has to pass the new totals itself.
 */
package com.ralmelin.tictactoe.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PreferencesManager(private val context: Context) {

    /**
     * A missing key means sound is on, so a store with nothing saved starts with sound enabled.
     */
    val soundEnabled: Flow<Boolean> = context.dataStore.data.map {
        it[SOUND_ENABLED] ?: true
    }

    val vibrationEnabled: Flow<Boolean> = context.dataStore.data.map {
        it[VIBRATION_ENABLED] ?: true
    }

    /**
     * Any string is stored as given, and "system" is used only when nothing has been saved.
     */
    val themeMode: Flow<String> = context.dataStore.data.map {
        it[THEME_MODE] ?: "system"
    }

    val aiDifficulty: Flow<String> = context.dataStore.data.map {
        it[AI_DIFFICULTY] ?: "medium"
    }

    /**
     * Each counter defaults to 0 on its own, so a partly written store still gives a full object.
     * For example, if only draws=3 is saved, the result is 0, 0, 3, 0, 0.
     */
    val statistics: Flow<GameStatistics> = context.dataStore.data.map {
        GameStatistics(
            playerXWins = it[PLAYER_X_WINS] ?: 0,
            playerOWins = it[PLAYER_O_WINS] ?: 0,
            draws = it[DRAWS] ?: 0,
            aiWins = it[AI_WINS] ?: 0,
            playerWins = it[PLAYER_WINS_VS_AI] ?: 0
        )
    }

    suspend fun setSoundEnabled(enabled: Boolean) {
        context.dataStore.edit {
            it[SOUND_ENABLED] = enabled
        }
    }

    suspend fun setVibrationEnabled(enabled: Boolean) {
        context.dataStore.edit {
            it[VIBRATION_ENABLED] = enabled
        }
    }

    suspend fun setThemeMode(mode: String) {
        context.dataStore.edit {
            it[THEME_MODE] = mode
        }
    }

    suspend fun setAIDifficulty(difficulty: String) {
        context.dataStore.edit {
            it[AI_DIFFICULTY] = difficulty
        }
    }

    /**
     * All five keys are written in one edit block, so collectors do not see a mix of old and new
     * totals from this call.
     */
    suspend fun updateStatistics(stats: GameStatistics) {
        context.dataStore.edit {
            it[PLAYER_X_WINS] = stats.playerXWins
            it[PLAYER_O_WINS] = stats.playerOWins
            it[DRAWS] = stats.draws
            it[AI_WINS] = stats.aiWins
            it[PLAYER_WINS_VS_AI] = stats.playerWins
        }
    }

    /**
     * Writes explicit zeros instead of removing the keys, and reads give the same result either
     * way because every counter defaults to 0.
     */
    suspend fun resetStatistics() {
        context.dataStore.edit {
            it[PLAYER_X_WINS] = 0
            it[PLAYER_O_WINS] = 0
            it[DRAWS] = 0
            it[AI_WINS] = 0
            it[PLAYER_WINS_VS_AI] = 0
        }
    }

    /**
     * These key names identify the stored entries, so renaming one makes its saved value
     * unreachable and its flow falls back to the default.
     */
    companion object {
        private val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        private val VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
        private val THEME_MODE = stringPreferencesKey("theme_mode")
        private val AI_DIFFICULTY = stringPreferencesKey("ai_difficulty")
        private val PLAYER_X_WINS = intPreferencesKey("player_x_wins")
        private val PLAYER_O_WINS = intPreferencesKey("player_o_wins")
        private val DRAWS = intPreferencesKey("draws")
        private val AI_WINS = intPreferencesKey("ai_wins")
        private val PLAYER_WINS_VS_AI = intPreferencesKey("player_wins_vs_ai")
    }
}
