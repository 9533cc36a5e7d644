package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.AvatarBadge
import com.ralmelin.tictactoe.ui.components.PanelCard

@Composable
private fun PlayerHud(
    alignEnd: Boolean,
    name: String,
    mark: Mark,
    active: Boolean,
    avatar: String,
    markColors: List<Color>
) {
    val theme = LocalGameTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar sits on the outer edge: before the text for the left-aligned player, and
        // after it when alignEnd mirrors the row, so two HUDs face each other.
        if (!alignEnd) {
            AvatarBadge(avatar = avatar, size = 36.dp, active = active, markColor = markColors)
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
            Text(
                name,
                style = MaterialTheme.typography.labelMedium,
                color = theme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // markColors must be non-empty, since first() throws on an empty list; any mark other
            // than X gets the circle glyph.
            Text(if (mark == Mark.X) "✕" else "◯", fontSize = 15.sp, color = markColors.first(), style = MaterialTheme.typography.titleMedium)
        }
        if (alignEnd) {
            Spacer(Modifier.width(8.dp))
            AvatarBadge(avatar = avatar, size = 36.dp, active = active, markColor = markColors)
        }
    }
}

@Composable
private fun WaitingForNextOverlay(roomCode: String, animate: Boolean, onLeave: () -> Unit) {
    val theme = LocalGameTheme.current
    // backdrop must be non-empty because last() throws otherwise; 0.88 alpha leaves the screen
    // beneath faintly visible.
    Box(
        modifier = Modifier.fillMaxSize().background(theme.backdrop.last().copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes after fillMaxWidth, so the card is inset 28dp on each side.
        PanelCard(Modifier.fillMaxWidth().padding(28.dp)) {
            WaitingForNextOverlayContent(animate, theme, roomCode, onLeave)
        }
    }
}
