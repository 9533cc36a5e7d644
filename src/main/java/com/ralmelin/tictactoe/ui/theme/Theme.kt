/*
 * Builds a Material 3 colour scheme from a GameTheme and wraps the content in both. The theme's
 * isLight flag picks the light or dark builder, and both branches map the same fields onto the
 * same slots. LocalGameTheme is provided outside MaterialTheme, so content can read either one.
 */
package com.ralmelin.tictactoe.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.themes.GameThemes
import com.ralmelin.tictactoe.themes.LocalGameTheme

/**
 * The caller passes gameTheme, or GameThemes.DEFAULT is used. backdrop must not be empty, because
 * last() throws on an empty collection.
 */
@Composable
fun TicTacToeTheme(
    gameTheme: GameTheme = GameThemes.DEFAULT,
    content: @Composable () -> Unit,
) {
    // Always draw from the active theme (dark OR light). Mapping it onto a
    // Material scheme keeps stock components (button colours, dialogs) on-brand.
    val colors = if (gameTheme.isLight) {
        // The last backdrop entry becomes the background, and secondary reuses the accent. Any
        // slot not named here keeps its lightColorScheme default.
        lightColorScheme(
            primary = gameTheme.accent,
            onPrimary = gameTheme.onAccent,
            secondary = gameTheme.accent,
            onSecondary = gameTheme.onAccent,
            background = gameTheme.backdrop.last(),
            onBackground = gameTheme.onSurface,
            surface = gameTheme.surface,
            onSurface = gameTheme.onSurface,
            surfaceVariant = gameTheme.surfaceHigh,
            onSurfaceVariant = gameTheme.onSurfaceFaint,
            error = gameTheme.danger,
            outline = gameTheme.onSurfaceFaint,
        )
    } else {
        // This uses the same mapping as the light branch. Any slot not named here keeps its
        // darkColorScheme default.
        darkColorScheme(
            primary = gameTheme.accent,
            onPrimary = gameTheme.onAccent,
            secondary = gameTheme.accent,
            onSecondary = gameTheme.onAccent,
            background = gameTheme.backdrop.last(),
            onBackground = gameTheme.onSurface,
            surface = gameTheme.surface,
            onSurface = gameTheme.onSurface,
            surfaceVariant = gameTheme.surfaceHigh,
            onSurfaceVariant = gameTheme.onSurfaceFaint,
            error = gameTheme.danger,
            outline = gameTheme.onSurfaceFaint,
        )
    }
    // Content reads LocalGameTheme for fields Material has no slot for, such as the full backdrop
    // list.
    CompositionLocalProvider(LocalGameTheme provides gameTheme) {
        // Descendants see colors through MaterialTheme.colorScheme.
        MaterialTheme(colorScheme = colors, typography = typography, content = content)
    }
}
