/*
 * Renders a square n-by-n game board on one Canvas from a GameState and lays a grid of invisible
 * clickable boxes over it to take taps. The composable sets up animations keyed to moveCount and
 * winner, then draws in layers: board chrome, marks, the fading vanished mark, the hint outline
 * and the win line, each painting over the ones before. The private helpers share one geometry: a
 * cell index is row-major, column = index % n and row = index / n, each cell a square of side cs.
 * Taps report that same index, so the tap grid and the drawing stay aligned.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.themes.BoardStyle
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.themes.LocalGameTheme
import kotlin.math.hypot

/**
 * The Tic Tac Toe board: theme-styled cells, animated marks, the win line,
 * the blinking cell, the fading vanished mark, and invisible tap targets.
 */
@Composable
fun BoardView(
    state: GameState,
    enabled: Boolean,
    onCellTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
    hintCell: Int? = null,
    reducedMotion: Boolean = false
) {
    val theme = LocalGameTheme.current
    val n = state.size

    val moveCount = state.moveCount
    // Keying remember on moveCount builds a fresh Animatable for each move; it starts at 1 (no
    // animation) under reduced motion or before any move, otherwise at 0.
    val placeAnim = remember(moveCount) { Animatable(if (reducedMotion || state.moveCount == 0) 1f else 0f) }
    // The value check skips the tween when the Animatable started at 1, so only a new placement
    // grows in over 300 ms.
    LaunchedEffect(moveCount) { if (placeAnim.value < 1f) placeAnim.animateTo(1f, tween(300, easing = FastOutSlowInEasing)) }

    // Starts at 1 only when the current move removed a mark and motion is allowed; the effect
    // below fades it to 0 over 420 ms.
    val vanishAnim = remember(moveCount) { Animatable(if (state.lastVanished != null && !reducedMotion) 1f else 0f) }
    LaunchedEffect(moveCount) { if (vanishAnim.value > 0f) vanishAnim.animateTo(0f, tween(420)) }

    // Both infinite animations run all the time; they are read only for a blinking cell or a hint,
    // and are replaced by fixed alphas under reduced motion.
    val infinite = rememberInfiniteTransition(label = "board")
    val blinkAlpha by infinite.animateFloat(
        initialValue = 1f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(520), RepeatMode.Reverse), label = "blink"
    )
    val hintPulse by infinite.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse), label = "hint"
    )

    // Resets to 0 whenever the winner changes; under reduced motion the sweep lasts 1 ms but still
    // waits the 120 ms delay.
    val winAnim = remember(state.winner) { Animatable(0f) }
    LaunchedEffect(state.winner) {
        if (state.winner != null) winAnim.animateTo(1f, tween(if (reducedMotion) 1 else 550, delayMillis = 120, easing = FastOutSlowInEasing))
    }

    // aspectRatio(1f) keeps the box square; only the LINES style gets a translucent surface
    // backing, because CELLS draws its own tiles.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(24.dp))
            .background(if (theme.boardStyle == BoardStyle.LINES) theme.surface.copy(alpha = 0.45f) else Color.Transparent)
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // The minimum dimension keeps the whole grid inside the box; for example, 300 px with
            // n = 3 gives cs = 100.
            val cs = size.minDimension / n
            drawBoardChrome(theme, n, cs)

            // The mark taken as state.turn.other chooses which placement animates and is also the
            // mark drawn for the vanished cell.
            val mover = state.turn.other
            state.cells.forEachIndexed { cell, mark ->
                if (mark == null) return@forEachIndexed
                val alpha = when {
                    state.blinkingCell == cell -> if (reducedMotion) 0.55f else blinkAlpha
                    else -> 1f
                }
                // Only the last placed cell animates, and only when its mark equals mover; any
                // other mark is drawn complete.
                val animated = state.lastPlaced == cell && mark == mover
                val progress = if (animated) placeAnim.value else 1f
                drawMark(theme, mark, cellRect(cell, n, cs), progress, alpha)
            }

            // As a falls from 1 to 0 the ghost shrinks from full size to 0.55 and its alpha from
            // 0.55 to 0; at a = 0.5 the scale is 0.775 and the alpha 0.275.
            state.lastVanished?.let { v ->
                if (vanishAnim.value > 0f) {
                    val a = vanishAnim.value
                    val r = shrink(cellRect(v, n, cs), (0.45f * a + 0.55f))
                    drawMark(theme, mover, r, progress = 1f, alpha = 0.55f * a)
                }
            }

            // The outline appears only on an empty cell; hc is used directly as an index into
            // state.cells.
            hintCell?.let { hc ->
                if (state.cells[hc] == null) {
                    val r = shrink(cellRect(hc, n, cs), 0.86f)
                    drawRoundRect(
                        color = theme.accent.copy(alpha = if (reducedMotion) 0.8f else hintPulse),
                        topLeft = r.topLeft, size = r.size,
                        cornerRadius = CornerRadius(cs * 0.16f),
                        style = Stroke(width = cs * 0.05f)
                    )
                }
            }

            // Drawn last so the line lies over every mark.
            if (state.winLine.isNotEmpty() && winAnim.value > 0f) drawWinLine(theme, state, n, cs, winAnim.value)
        }

        // Invisible tap targets over the visual grid.
        Column(modifier = Modifier.matchParentSize()) {
            // Equal weights split the height into n rows and each row into n cells, matching the
            // cs-sized squares on the canvas.
            for (row in 0 until n) {
                Row(modifier = Modifier.weight(1f).fillMaxSize()) {
                    for (col in 0 until n) {
                        val cellIndex = row * n + col
                        val mark = state.cells[cellIndex]
                        // The spoken label counts rows and columns from 1 and names the mark, or
                        // says empty.
                        val desc = "Row ${row + 1} column ${col + 1}, ${mark?.name ?: "empty"}"
                        // A cell is clickable only when input is enabled, the cell is empty and
                        // the game is not over; indication is null, so taps show no ripple over
                        // the canvas.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .semantics { contentDescription = desc }
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = enabled && mark == null && !state.isOver
                                ) { onCellTap(cellIndex) }
                        )
                    }
                }
            }
        }
    }
}

// MARK: - Drawing

private fun DrawScope.drawBoardChrome(theme: GameTheme, n: Int, cs: Float) {
    when (theme.boardStyle) {
        BoardStyle.LINES -> {
            // Stroke is 4.5% of a cell but never under 3 px (cs = 100 gives 4.5 px).
            val sw = (cs * 0.045f).coerceAtLeast(3f)
            val inset = cs * 0.12f
            // Draws the n - 1 interior lines each way at multiples of cs, trimmed by the inset at
            // both ends; in glow themes a wider translucent pass goes under each line.
            for (i in 1 until n) {
                val x = i * cs; val y = i * cs
                if (theme.glowMarks) {
                    drawLine(theme.gridColor.copy(alpha = 0.35f), Offset(x, inset), Offset(x, n * cs - inset), sw * 2.6f, cap = StrokeCap.Round)
                    drawLine(theme.gridColor.copy(alpha = 0.35f), Offset(inset, y), Offset(n * cs - inset, y), sw * 2.6f, cap = StrokeCap.Round)
                }
                drawLine(theme.gridColor, Offset(x, inset), Offset(x, n * cs - inset), sw, cap = StrokeCap.Round)
                drawLine(theme.gridColor, Offset(inset, y), Offset(n * cs - inset, y), sw, cap = StrokeCap.Round)
            }
        }
        BoardStyle.CELLS -> {
            // Each cell becomes an inset rounded tile with a fill and an outline at least 1.5 px
            // wide.
            val inset = cs * 0.05f
            for (cell in 0 until n * n) {
                val r = Rect(
                    Offset((cell % n) * cs + inset, (cell / n) * cs + inset),
                    Size(cs - 2 * inset, cs - 2 * inset)
                )
                drawRoundRect(theme.cellColor, topLeft = r.topLeft, size = r.size, cornerRadius = CornerRadius(cs * 0.16f))
                drawRoundRect(theme.gridColor, topLeft = r.topLeft, size = r.size, cornerRadius = CornerRadius(cs * 0.16f), style = Stroke(width = (cs * 0.02f).coerceAtLeast(1.5f)))
            }
        }
    }
}

/**
 * For example, cell 5 with n = 3 is column 2, row 1, so its top-left corner is (2cs, cs).
 */
private fun cellRect(cell: Int, n: Int, cs: Float): Rect =
    Rect(Offset((cell % n) * cs, (cell / n) * cs), Size(cs, cs))

/**
 * Scales width and height by f about the rect's center.
 */
private fun shrink(r: Rect, f: Float): Rect {
    val w = (r.right - r.left) * f; val h = (r.bottom - r.top) * f
    val c = r.center
    return Rect(Offset(c.x - w / 2f, c.y - h / 2f), Size(w, h))
}

private fun DrawScope.drawMark(theme: GameTheme, mark: Mark, rect: Rect, progress: Float, alpha: Float) {
    // Returns early when nothing would be visible.
    if (progress <= 0f || alpha <= 0f) return
    val s = rect.right - rect.left
    // Stroke width follows the rect's side, so a shrunken vanished mark also gets thinner strokes.
    val sw = s * 0.11f
    val colors = if (mark == Mark.X) theme.xColors else theme.oColors
    // The theme colors keep their own alpha times the given alpha, and the gradient runs
    // diagonally across the cell.
    val brush = Brush.linearGradient(colors.map { it.copy(alpha = it.alpha * alpha) }, rect.topLeft, rect.bottomRight)
    // In glow themes a wider, fainter pass is drawn first, beneath the main strokes.
    if (theme.glowMarks) drawMarkStrokes(brush, colors, rect, mark, s, progress, alpha, sw * 2.3f, glowA = 0.3f)
    drawMarkStrokes(brush, colors, rect, mark, s, progress, alpha, sw, glowA = 1f)
}

// Draws the mark's strokes; for a glow pass (glowA < 1) the gradient is rebuilt at reduced alpha.
private fun DrawScope.drawMarkStrokes(
    brush: Brush, colors: List<Color>, rect: Rect, mark: Mark, s: Float,
    progress: Float, alpha: Float, width: Float, glowA: Float
) {
    val b = if (glowA >= 1f) brush else Brush.linearGradient(colors.map { it.copy(alpha = it.alpha * alpha * glowA) }, rect.topLeft, rect.bottomRight)
    val c = rect.center
    when (mark) {
        Mark.X -> {
            val h = s * 0.26f
            // The two arms overlap in time: the first draws over progress 0 to 0.55, the second
            // over 0.45 to 1; at progress 0.5, t1 ≈ 0.91 and t2 ≈ 0.09.
            val t1 = (progress / 0.55f).coerceIn(0f, 1f)
            val t2 = ((progress - 0.45f) / 0.55f).coerceIn(0f, 1f)
            // The first arm runs from top-left to bottom-right and the second from top-right to
            // bottom-left, each growing from its start point.
            if (t1 > 0f) drawLine(b, Offset(c.x - h, c.y - h), Offset(c.x - h + 2f * h * t1, c.y - h + 2f * h * t1), width, cap = StrokeCap.Round)
            if (t2 > 0f) drawLine(b, Offset(c.x + h, c.y - h), Offset(c.x + h - 2f * h * t2, c.y - h + 2f * h * t2), width, cap = StrokeCap.Round)
        }
        Mark.O -> {
            // r is used as the circle's diameter (52% of the side); the arc starts at 12 o'clock
            // and sweeps clockwise as progress rises.
            val r = s * 0.52f
            val sweep = 360f * progress
            drawArc(b, startAngle = -90f, sweepAngle = sweep, useCenter = false, topLeft = Offset(c.x - r / 2f, c.y - r / 2f), size = Size(r, r), style = Stroke(width = width, cap = StrokeCap.Round))
        }
    }
}

/**
 * Only the first and last cells of winLine set the line, which runs between their centers and
 * extends 0.28 cs past each end.
 */
private fun DrawScope.drawWinLine(theme: GameTheme, state: GameState, n: Int, cs: Float, progress: Float) {
    val line = state.winLine
    val first = cellRect(line.first(), n, cs)
    val last = cellRect(line.last(), n, cs)
    val dx = last.center.x - first.center.x
    val dy = last.center.y - first.center.y
    val len = hypot(dx, dy)
    // A zero length, when the first and last cells are the same, would make the unit vector divide
    // by zero, so nothing is drawn.
    if (len == 0f) return
    val ux = dx / len; val uy = dy / len
    val ext = cs * 0.28f
    val start = Offset(first.center.x - ux * ext, first.center.y - uy * ext)
    val endFull = Offset(last.center.x + ux * ext, last.center.y + uy * ext)
    // The end moves from start toward endFull in proportion to progress; the gradient still spans
    // the full length, so colors do not shift as the line grows.
    val end = Offset(start.x + (endFull.x - start.x) * progress, start.y + (endFull.y - start.y) * progress)
    val colors = if (state.winner == Mark.X) theme.xColors else theme.oColors
    val brush = Brush.linearGradient(colors, start, endFull)
    val sw = cs * 0.09f
    // A wider white translucent stroke under the gradient line gives it a halo.
    drawLine(Color.White.copy(alpha = 0.35f), start, end, sw * 2.6f, cap = StrokeCap.Round)
    drawLine(brush, start, end, sw, cap = StrokeCap.Round)
}
