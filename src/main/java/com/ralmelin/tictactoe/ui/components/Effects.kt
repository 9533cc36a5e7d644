/*
 * Short-lived visual effects: a self-dismissing notice, pulsing rings and dots, and a one-shot
 * confetti shower. The looping effects create their infinite transitions only while animate is
 * true. When it turns false, the transition leaves composition and the effect stands still.
 * ConfettiBurst drives all its pieces from one linear clock, and each piece works out its own
 * progress from that clock.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.theme.infiniteRepeatable
import com.ralmelin.tictactoe.ui.theme.infiniteReverseRepeatable
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Shows a non-null [text] as a toast-like card; a tap or a few seconds call [onDismiss]. */
@Composable
fun NoticeOverlay(text: String?, onDismiss: () -> Unit) {
    // Returns before any state or effect is created, so nothing is shown or timed while there is
    // no notice.
    if (text == null) return
    // The timer and the tap always call the latest onDismiss, without restarting when the caller
    // passes a new lambda.
    val dismiss by rememberUpdatedState(onDismiss)
    // Keyed on the text, so a different message restarts the 2.8 s timer. If the text turns null
    // first, the effect leaves composition and is cancelled.
    LaunchedEffect(text) {
        delay(2800)
        dismiss()
    }
    val theme = LocalGameTheme.current
    Box(
        Modifier
            .padding(horizontal = 24.dp, vertical = 20.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(theme.surfaceHigh)
            .clickable { dismiss() }
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Text(text, color = theme.onSurface, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** Rings spread out from behind [content] while [animate]; still otherwise. */
@Composable
fun SearchingPulse(animate: Boolean, content: @Composable () -> Unit) {
    val accent = LocalGameTheme.current.accent
    Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
        if (animate) {
            // A fresh transition starts at p = 0 each time animate turns true.
            val p by rememberInfiniteTransition(label = "searching")
                .animateFloat(0f, 1f, infiniteRepeatable(1600), label = "ring")
            Canvas(Modifier.matchParentSize()) {
                // The ring grows as it fades. In this 96 dp box, p = 0 gives a 26.4 dp radius at
                // 0.45 alpha, and p = 1 gives 48 dp at zero alpha.
                drawCircle(accent.copy(alpha = 0.45f * (1f - p)), radius = size.minDimension / 2f * (0.55f + 0.45f * p))
            }
        }
        content()
    }
}

/** A small dot that breathes while [animate]. */
@Composable
fun PulseDot(color: Color, animate: Boolean) {
    val s = if (animate) {
        // The same value drives scale and alpha, so the dot shrinks to 0.6 and dims as it goes,
        // then returns.
        rememberInfiniteTransition(label = "dot").animateFloat(0.6f, 1f, infiniteReverseRepeatable(700), label = "scale").value
    } else 1f
    Box(Modifier.size(10.dp).scale(s).alpha(s).clip(CircleShape).background(color))
}

/** One shower of falling confetti in [colors], played once. */
@Composable
fun ConfettiBurst(colors: List<Color>, modifier: Modifier = Modifier) {
    // x, startY and endY are fractions of the canvas; delay + duration bounds the whole burst.
    val pieces = remember(colors) {
        // Seventy pieces are regenerated only when colors changes; an empty colors list makes
        // nextInt(0) throw.
        List(70) {
            ConfettiPiece(
                x = Random.nextFloat(),
                startY = -0.1f * Random.nextFloat(),
                endY = 1.05f + 0.15f * Random.nextFloat(),
                color = colors[Random.nextInt(colors.size)],
                size = (6 + Random.nextInt(7)).dp,
                duration = 1600 + Random.nextInt(1200),
                delay = Random.nextInt(600)
            )
        }
    }
    // The burst lasts as long as its slowest piece, at most 599 + 2799 = 3398 ms.
    val total = pieces.maxOf { it.delay + it.duration }
    val clock = remember { Animatable(0f) }
    // Linear over total ms from 0 to total, so the clock value equals elapsed milliseconds; keyed
    // on Unit, it plays once.
    LaunchedEffect(Unit) { clock.animateTo(total.toFloat(), tween(total, easing = LinearEasing)) }
    Canvas(modifier) {
        val t = clock.value
        pieces.forEachIndexed { i, p ->
            val f = ((t - p.delay) / p.duration).coerceIn(0f, 1f)
            // Pieces are not drawn before they start or once they finish, so finished ones vanish
            // below the bottom edge.
            if (f <= 0f || f >= 1f) return@forEachIndexed
            val side = p.size.toPx()
            val c = Offset(p.x * size.width, (p.startY + (p.endY - p.startY) * f) * size.height)
            // Even and odd pieces spin in opposite directions, up to one and a half turns over
            // their fall.
            rotate(degrees = f * 540f * (if (i % 2 == 0) 1 else -1), pivot = c) {
                // Each piece is a strip half as tall as it is wide, centred on c.
                drawRect(p.color, topLeft = Offset(c.x - side / 2f, c.y - side / 4f), size = Size(side, side / 2f))
            }
        }
    }
}
