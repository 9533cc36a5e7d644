/*
 * Gathers the app's shared animation settings so components animate with matching timing. Three
 * private durations (200, 300 and 500 ms) feed the Float tweens, the enter and exit transitions,
 * and the infinite repeat specs. Enter transitions always use the 300 ms duration and exits the
 * 200 ms one, so content disappears faster than it appears. The two wrapper composables pair a
 * matching enter and exit around AnimatedVisibility, so callers only toggle a visible flag.
 */
package com.ralmelin.tictactoe.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Centralized animation specifications for the Tic Tac Toe application.
 * Provides consistent, reusable animations.
 */

// Animation duration constants
private const val DURATION_FAST = 200
private const val DURATION_NORMAL = 300
private const val DURATION_SLOW = 500

// TweenSpec definitions
fun fastTween() = tween<Float>(DURATION_FAST, easing = FastOutSlowInEasing)
/**
 * These tweens are typed to Float, so they can only drive Float animations; all three use the same
 * easing and differ only in length.
 */
fun normalTween() = tween<Float>(DURATION_NORMAL, easing = FastOutSlowInEasing)
fun slowTween() = tween<Float>(DURATION_SLOW, easing = FastOutSlowInEasing)

// EnterTransitions for AnimatedVisibility
fun scaleInEnter(): EnterTransition = scaleIn(
    animationSpec = tween(DURATION_NORMAL, easing = FastOutSlowInEasing),
    initialScale = 0.8f
) + fadeIn(animationSpec = tween(DURATION_NORMAL))

// ExitTransitions for AnimatedVisibility
fun scaleOutExit(): ExitTransition = scaleOut(
    animationSpec = tween(DURATION_FAST, easing = FastOutSlowInEasing),
    targetScale = 0.8f
) + fadeOut(animationSpec = tween(DURATION_FAST))

// Combined transitions (Slide)
fun slideInFromBottom(): EnterTransition = slideInVertically(
    animationSpec = tween(DURATION_NORMAL, easing = FastOutSlowInEasing),
    initialOffsetY = { it }
) + fadeIn(animationSpec = tween(DURATION_NORMAL))

/**
 * Offset lambdas return the full measured height, so content leaves by exactly its own height
 * while fading over 200 ms, mirroring slideInFromBottom.
 */
fun slideOutToBottom(): ExitTransition = slideOutVertically(
    animationSpec = tween(DURATION_FAST, easing = FastOutSlowInEasing),
    targetOffsetY = { it }
) + fadeOut(animationSpec = tween(DURATION_FAST))

// Convenience composables for common animation patterns
@Composable
fun AnimatedScaleInContent(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Content grows from 80% scale to full size while fading in over 300 ms, and shrinks back to
    // 80% while fading out over 200 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = scaleInEnter(),
        exit = scaleOutExit()
    ) {
        content()
    }
}

@Composable
fun AnimatedSlideInContent(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Same pattern as the scale wrapper, but the content slides up from below its own height on
    // entry and back down on exit.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInFromBottom(),
        exit = slideOutToBottom()
    ) {
        content()
    }
}

/**
 * Shares its name with the imported Compose function; a call with only a duration reaches this
 * wrapper.
 */
fun infiniteRepeatable(
    durationMillis: Int
): InfiniteRepeatableSpec<Float> {
    // The named arguments match only the library overload, so this call does not recurse into the
    // wrapper.
    return infiniteRepeatable(
        animation = tween(durationMillis, easing = LinearEasing),
        repeatMode = RepeatMode.Restart
    )
}

fun infiniteReverseRepeatable(
    durationMillis: Int
): InfiniteRepeatableSpec<Float> {
    // Reverse mode plays forward and then backward, so one full back-and-forth cycle of 1000 ms
    // input lasts 2000 ms.
    return infiniteRepeatable(
        animation = tween(durationMillis, easing = FastOutSlowInEasing),
        repeatMode = RepeatMode.Reverse
    )
}
