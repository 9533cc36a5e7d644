/*
 * Lists every theme in GameThemes.ALL as a card with a painted miniature board and a status line
 * of selected, ready to apply, or priced. Tapping an unlocked, unselected card applies it through
 * the profile repository in a coroutine. Tapping a locked card stores it in confirmUnlock, which
 * opens a confirmation dialog. Confirming calls unlockTheme with the theme's price and reports the
 * outcome through notice, which NoticeOverlay shows until its dismiss callback clears it. Coins,
 * unlocked themes and the current selection are all read from the ProfileState the caller passes
 * in.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.audio.SoundEffect
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.themes.GameThemes
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.CoinChip
import com.ralmelin.tictactoe.ui.components.NoticeOverlay
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.TopBar
import kotlinx.coroutines.launch

@Composable
fun ThemesScreen(container: AppContainer, profile: ProfileState, onBack: () -> Unit) {
    val theme = LocalGameTheme.current
    val scope = rememberCoroutineScope()
    // The locked theme awaiting confirmation: non-null shows the AlertDialog below and null hides
    // it, and remember keeps it across recompositions.
    var confirmUnlock by remember { mutableStateOf<GameTheme?>(null) }
    // Message shown by NoticeOverlay, where null means nothing is shown.
    var notice by remember { mutableStateOf<String?>(null) }

    ScreenBackdrop {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(title = "Themes", onBack = onBack, trailing = { CoinChip(profile.coins) })
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                // unlocked and selected are recomputed from profile on every recomposition, so a
                // card's label and lock follow the latest profile values passed in.
                GameThemes.ALL.forEach { t ->
                    val unlocked = GameThemes.isUnlocked(t, profile.unlockedThemes)
                    val selected = t.id == profile.themeId
                    PanelCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        onClick = {
                            if (!selected) {
                                // Tapping the already selected card does nothing, and a locked
                                // card only opens the dialog, so no coins move without a
                                // confirmation.
                                if (unlocked) {
                                    // setTheme and the sound run in one coroutine, so the tap
                                    // sound plays only after setTheme returns.
                                    scope.launch {
                                        container.profileRepo.setTheme(t.id)
                                        container.sound.play(SoundEffect.TAP)
                                    }
                                } else confirmUnlock = t
                            }
                        },
                        selected = selected
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ThemePreview(t)
                            Spacer(Modifier.padding(start = 14.dp))
                            // weight(1f) lets this column take the leftover width, which pushes
                            // the lock icon to the row's trailing edge.
                            Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                                Text(t.name, color = theme.onSurface, style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    when {
                                        // selected is checked first, so a selected theme shows
                                        // "Selected ✓" even if it is also unlocked, and the price
                                        // appears only for themes that are neither.
                                        selected -> "Selected ✓"
                                        unlocked -> "Tap to apply"
                                        else -> "Unlock for ${t.price} 🪙"
                                    },
                                    color = if (selected) theme.accent else theme.onSurfaceFaint,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // The lock icon appears exactly when the label offers an unlock price.
                            if (!unlocked) Text("🔒")
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "Earn coins by winning matches and claiming the daily reward.",
                    color = theme.onSurfaceFaint,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(24.dp))
            }
        }

        // align needs a BoxScope, so ScreenBackdrop's content lambda is a BoxScope, and declaring
        // this Box after the Column draws the notice above the list at the bottom.
        Box(Modifier.align(Alignment.BottomCenter)) {
            NoticeOverlay(notice, { notice = null })
        }
    }

    // Placed outside ScreenBackdrop, the dialog appears whenever confirmUnlock is set, with t as
    // the theme being confirmed.
    confirmUnlock?.let { t ->
        AlertDialog(
            onDismissRequest = { confirmUnlock = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnlock = null
                    scope.launch {
                        // confirmUnlock is cleared before this coroutine starts, so the dialog is
                        // already closed while unlockTheme runs, and t was captured by let, so the
                        // call still has the theme.
                        val ok = container.profileRepo.unlockTheme(t.id, t.price)
                        if (ok) {
                            container.sound.play(SoundEffect.COIN)
                            notice = "${t.name} unlocked!"
                        } else {
                            // A false result from unlockTheme is always reported as a coin
                            // shortage.
                            notice = "Not enough coins — win games or claim the daily reward!"
                        }
                    }
                }) { Text("Unlock", color = theme.accent) }
            },
            dismissButton = { TextButton(onClick = { confirmUnlock = null }) { Text("Cancel", color = theme.onSurfaceFaint) } },
            title = { Text("Unlock ${t.name}?") },
            text = { Text("Spend ${t.price} 🪙 to unlock this theme forever. You have ${profile.coins} 🪙.") },
            containerColor = theme.surfaceHigh,
            titleContentColor = theme.onSurface,
            textContentColor = theme.onSurface
        )
    }
}

/**
 * Draws a fixed 84 dp rounded swatch filled with the theme's backdrop gradient, then overlays a
 * miniature board using the theme's grid, X and O colours.
 */
@Composable
private fun ThemePreview(t: GameTheme) {
    Box(
        modifier = Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(t.backdrop))
    ) {
        // Miniature board: grid lines, an X in the top-left cell and an O in the centre cell.
        Canvas(Modifier.fillMaxSize().padding(10.dp)) {
            // cs is one cell's side, taken from the smaller canvas dimension, for example a 64 px
            // square canvas gives cs ≈ 21.33 and a stroke of about 1.92.
            val cs = size.minDimension / 3f
            val stroke = cs * 0.09f
            // i = 1 and 2 draw the two interior vertical and horizontal lines at cs and 2·cs, each
            // inset by 0.15·cs from both ends.
            for (i in 1..2) {
                drawLine(t.gridColor, Offset(cs * i, cs * 0.15f), Offset(cs * i, size.height - cs * 0.15f), stroke, StrokeCap.Round)
                drawLine(t.gridColor, Offset(cs * 0.15f, cs * i), Offset(size.width - cs * 0.15f, cs * i), stroke, StrokeCap.Round)
            }
            // Each X arm reaches pad from the cell centre, so with cs ≈ 21.33 the X spans about
            // 11.1 px of its 21.33 px cell.
            val pad = cs * 0.26f
            val xc = Offset(cs / 2f, cs / 2f)
            val xBrush = Brush.linearGradient(t.xColors)
            // The X strokes, and the O's ring below, are 1.6 times thicker than the grid lines.
            drawLine(xBrush, Offset(xc.x - pad, xc.y - pad), Offset(xc.x + pad, xc.y + pad), stroke * 1.6f, StrokeCap.Round)
            drawLine(xBrush, Offset(xc.x + pad, xc.y - pad), Offset(xc.x - pad, xc.y + pad), stroke * 1.6f, StrokeCap.Round)
            // The O is centred in the middle cell at (1.5·cs, 1.5·cs), and a 360° arc with
            // useCenter false draws it as a ring of radius 0.25·cs.
            val oc = Offset(cs * 1.5f, cs * 1.5f)
            val r = cs * 0.25f
            drawArc(
                brush = Brush.linearGradient(t.oColors),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(oc.x - r, oc.y - r),
                size = Size(r * 2, r * 2),
                style = Stroke(width = stroke * 1.6f, cap = StrokeCap.Round)
            )
        }
    }
}
