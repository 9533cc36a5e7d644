/*
 * Immutable value describing one confetti particle: horizontal position, vertical start and end,
 * color, size, duration and delay.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class ConfettiPiece(
    val x: Float,
    val startY: Float,
    val endY: Float,
    val color: Color,
    val size: Dp,
    val duration: Int,
    val delay: Int
)
