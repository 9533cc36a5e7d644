/*
 * Small themed badges: avatar circles, emoji bubbles, the coin chip and room-code tiles. Each
 * reads its colours from LocalGameTheme and builds its modifier chain as clip, then background,
 * then border. Because the clip comes first, the fill and any ripple follow the circle or pill
 * shape.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.themes.LocalGameTheme

/**
 * An emoji in a circle, ringed in the accent when [selected]. Given [markColor], the circle is
 * filled with that mark's gradient (its first two colours at 0.9 alpha) instead of the surface.
 */
@Composable
fun AvatarBadge(
    emoji: String,
    size: Dp,
    selected: Boolean,
    modifier: Modifier = Modifier,
    markColor: List<Color>? = null
) {
    val theme = LocalGameTheme.current
    // Indexing markColor[1] requires at least two colours; any colours after the first two are
    // ignored.
    val fill = if (markColor != null) {
        Brush.linearGradient(listOf(markColor[0].copy(alpha = 0.9f), markColor[1].copy(alpha = 0.9f)))
    } else Brush.linearGradient(listOf(theme.surfaceHigh, theme.surfaceHigh))
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .border(if (selected) 2.5.dp else 1.dp, if (selected) theme.accent else theme.onSurfaceFaint.copy(alpha = 0.3f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The emoji is sized from the badge's dp value: a 40 dp badge gets a 20 sp emoji.
        Text(emoji, fontSize = (size.value * 0.5f).sp)
    }
}

/** An emoji on a round gradient, by default a soft accent one. */
@Composable
fun IconBubble(
    emoji: String,
    size: Dp,
    colors: List<Color> = LocalGameTheme.current.let { listOf(it.accent.copy(alpha = 0.45f), it.surfaceHigh) }
) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center
    ) {
        // Slightly smaller ratio than AvatarBadge: a 50 dp bubble gives a 24 sp emoji.
        Text(emoji, fontSize = (size.value * 0.48f).sp)
    }
}

/**
 * The coin balance. When [onClaimReward] is given, a tap calls it (the caller reports an already
 * claimed reward); a 🎁 shows while [rewardAvailable].
 */
@Composable
fun CoinChip(coins: Int, rewardAvailable: Boolean = false, onClaimReward: (() -> Unit)? = null) {
    val theme = LocalGameTheme.current
    // An Int argument is a percentage, so 50 rounds the ends fully into a pill.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(theme.surface)
            .border(1.dp, if (rewardAvailable) theme.accent else theme.surfaceHigh, shape)
            .then(if (onClaimReward != null) Modifier.clickable(onClick = onClaimReward) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("🪙")
        Text("$coins", color = theme.onSurface, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        if (rewardAvailable) Text("🎁")
    }
}

/** One tile per character of a room code; read out as the whole code. */
@Composable
fun CodeTiles(code: String) {
    val theme = LocalGameTheme.current
    Row(
        Modifier.clearAndSetSemantics { text = AnnotatedString(code) },
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every character gets a fixed 44 by 54 dp tile, so the row's width grows with the code
        // length.
        code.forEach { c ->
            Box(
                Modifier
                    .size(width = 44.dp, height = 54.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(theme.surfaceHigh)
                    .border(1.5.dp, theme.accent.copy(alpha = 0.6f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    c.toString(),
                    color = theme.onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
