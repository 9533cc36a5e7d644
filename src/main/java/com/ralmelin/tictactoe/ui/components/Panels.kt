/*
 * Shared screen scaffolding: the backdrop, top bar, cards, section labels, stat cells and the name
 * field. Every piece reads LocalGameTheme for its colours, so changing the equipped theme restyles
 * all screens built from them. ScreenBackdrop owns the system-bar insets. Content placed inside it
 * can therefore lay out without handling insets itself.
 */
package com.ralmelin.tictactoe.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.themes.LocalGameTheme

/**
 * Full-screen box on the theme's backdrop gradient. The gradient runs under the system bars (the
 * activity is edge-to-edge); the content is inset clear of them.
 */
@Composable
fun ScreenBackdrop(content: @Composable BoxScope.() -> Unit) {
    val theme = LocalGameTheme.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(theme.backdrop))
    ) {
        // Only this inner box is padded by the safe-drawing insets, so the gradient still fills
        // behind the status and navigation bars.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), content = content)
    }
}

/** Back arrow, title, and optional trailing content at the end of the row. */
@Composable
fun TopBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit = {}) {
    val theme = LocalGameTheme.current
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // IconButton provides a 48 dp touch target around the arrow.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = theme.onSurface)
        }
        Text(
            title,
            Modifier.weight(1f),
            color = theme.onSurface,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        trailing()
    }
}

/** Themed card; clickable when [onClick] is given, ringed in the accent when [selected]. */
@Composable
fun PanelCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val theme = LocalGameTheme.current
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .clip(shape)
            .background(if (selected) theme.surfaceHigh else theme.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) theme.accent else theme.surfaceHigh, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content
    )
}

/** Small-caps heading above a group of controls. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp),
        color = LocalGameTheme.current.onSurfaceFaint,
        style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "smcp"),
        letterSpacing = 1.5.sp
    )
}

/** A number over its label, as in the record panel. */
@Composable
fun StatCell(value: String, label: String) {
    val theme = LocalGameTheme.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = theme.onSurface, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(label, color = theme.onSurfaceFaint, style = MaterialTheme.typography.labelSmall)
    }
}

/** One-line themed field for a player's name, as on the profile and pass & play setup. */
@Composable
fun NameField(value: String, onValueChange: (String) -> Unit) {
    val theme = LocalGameTheme.current
    // The caller owns the text: the field shows value and reports every edit, and changes only
    // when value is updated.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text("Name", color = theme.onSurfaceFaint) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = theme.onSurface,
            unfocusedTextColor = theme.onSurface,
            focusedBorderColor = theme.accent,
            unfocusedBorderColor = theme.onSurfaceFaint.copy(alpha = 0.4f),
            cursorColor = theme.accent
        )
    )
}
