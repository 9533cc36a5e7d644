package com.ralmelin.tictactoe.themes

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The equipped board theme; falls back to [GameThemes.DEFAULT] when none is provided.
 */
val LocalGameTheme: ProvidableCompositionLocal<GameTheme> = staticCompositionLocalOf { GameThemes.DEFAULT }
