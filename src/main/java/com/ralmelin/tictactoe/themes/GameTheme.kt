package com.ralmelin.tictactoe.themes

import androidx.compose.ui.graphics.Color

/**
 * soundPitch defaults to 1, so themes that omit it play sounds at unchanged pitch.
 */
data class GameTheme(
    val id: String,
    val name: String,
    val price: Int,
    val isLight: Boolean,

    // Backdrop gradient colors
    val backdrop: List<Color>,

    val surface: Color,
    val surfaceHigh: Color,
    val onSurface: Color,
    val onSurfaceFaint: Color,
    val accent: Color,
    val onAccent: Color,

    val boardStyle: BoardStyle,
    val gridColor: Color,
    val cellColor: Color,
    val glowMarks: Boolean,

    /** Gradient colors for X marks. */
    val xColors: List<Color>,
    /** Gradient colors for O marks. */
    val oColors: List<Color>,

    /** Pitch multiplier for sounds. */
    val soundPitch: Float = 1f
) {
    /**
     * Derived from isLight rather than stored, so every theme gets one of two fixed colors.
     */
    val danger get() = if (isLight) Color(0xFFB3261E) else Color(0xFFFF6B81)
}
