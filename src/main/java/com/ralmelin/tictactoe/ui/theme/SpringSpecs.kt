/*
 * Holds three shared Float spring specs, from slow and springy to fast and overshoot-free, for
 * Compose animations to reuse.
 */
package com.ralmelin.tictactoe.ui.theme

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

// Animation specs for smooth animations
object SpringSpecs {
    /**
     * Has more overshoot than BOUNCY despite the names, with slow settling.
     */
    val SMOOTH = spring<Float>(
        dampingRatio = Spring.DampingRatioMediumBouncy,
        stiffness = Spring.StiffnessLow
    )

    val BOUNCY = spring<Float>(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = Spring.StiffnessMedium
    )

    /**
     * Stops fast with no overshoot.
     */
    val STIFF = spring<Float>(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessHigh
    )
}
