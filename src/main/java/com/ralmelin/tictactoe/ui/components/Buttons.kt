/*
 * Themed buttons and selectors that take all their colours from LocalGameTheme. The two buttons
 * show a disabled state with 0.4 alpha together with clickable(enabled = false). That way they
 * still draw but ignore taps and report the disabled state to accessibility. SelectChip and
 * SegmentedToggle only display the selection they are given and report taps. The caller must hold
 * the selected value and pass it back in.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.themes.LocalGameTheme

/** Primary action: bold label on the accent gradient. Dimmed and inert when not [enabled]. */
@Composable
fun NeonButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 56.dp
) {
    val theme = LocalGameTheme.current
    // Half the height as the corner radius makes a pill: 56 dp gives 28 dp corners.
    val shape = RoundedCornerShape(height / 2)
    Box(
        modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(theme.accent, theme.accent.copy(alpha = 0.75f))))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = theme.onAccent, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/** Secondary action: outlined, on a see-through fill. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val theme = LocalGameTheme.current
    // A fixed 24 dp radius is used because this button's height varies with its text.
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier
            .heightIn(min = 48.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .border(1.5.dp, theme.accent.copy(alpha = 0.7f), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = theme.onSurface, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}

/** One choice of a group; the selected one is filled with the accent. */
@Composable
fun SelectChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = LocalGameTheme.current
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (selected) theme.accent else theme.surface)
            .border(1.dp, if (selected) theme.accent else theme.surfaceHigh, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (selected) theme.onAccent else theme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center
        )
    }
}

/** A row of tabs; tapping one reports its index. */
@Composable
fun SegmentedToggle(options: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit, modifier: Modifier = Modifier) {
    val theme = LocalGameTheme.current
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(theme.surface)
            .padding(4.dp)
    ) {
        // An out-of-range selectedIndex, such as -1, leaves every tab unselected.
        options.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) theme.accent else theme.surface)
                    .selectable(selected = selected, role = Role.Tab, onClick = { onSelected(i) })
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (selected) theme.onAccent else theme.onSurfaceFaint,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
