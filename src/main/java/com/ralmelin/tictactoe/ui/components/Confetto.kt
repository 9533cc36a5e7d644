/*
 * A private class of six read-only values, including a color and size.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.ui.graphics.Color

private class Confetto(
    val x: Float, val y: Float, val vx: Float, val vy: Float,
    val color: Color, val size: Float
)
