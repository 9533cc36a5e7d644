package com.ralmelin.tictactoe.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.game.NetRole
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.CoinChip
import com.ralmelin.tictactoe.ui.components.PanelCard
import kotlinx.coroutines.launch

@Composable
private fun GameCoinChip(profile: ProfileState) {
    CoinChip(profile.coins)
}

private fun rematchFresh(controller: GameController) {
    controller.rematch(false)
}

// Row of a board cell, three cells per row.
private fun rowOf(index: Int): Int = index / 3

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside an AnimatedVisibility
 * content block.
 */
@Composable
private fun AnimatedVisibilityScope.ResultOverlayContent(
    config: MatchConfig,
    controller: GameController,
    celebrate: Boolean,
    onHome: () -> Unit,
) {
    ResultOverlay(config, controller, celebrate, onHome)
}

/**
 * Like the result overlay, this needs an AnimatedVisibility content block to call it.
 */
@Composable
private fun AnimatedVisibilityScope.WaitingOverlayContent(roomCode: String, animate: Boolean, onExit: () -> Unit) {
    WaitingForNextOverlay(roomCode, animate, onExit)
}

private fun clearNetNotice(netNotice: MutableState<String?>) {
    netNotice.value = null
}

@Composable
private fun CoachButton(scope: kotlinx.coroutines.CoroutineScope, container: com.ralmelin.tictactoe.navigation.AppContainer, showCoach: MutableState<Boolean>, theme: com.ralmelin.tictactoe.themes.GameTheme) {
    // The coach closes at once. The coach-done flag is saved in a coroutine, so the button does
    // not wait for the store write.
    TextButton({ showCoach.value = false; scope.launch { container.profileStore.setCoachDone() } }) { Text("Let's go", color = theme.accent) }
}

@Composable
private fun NetRoleNotice(netRole: NetRole) {
    // Any role other than NetRole.Online gets the Wi-Fi wording.
    Text(if (netRole is NetRole.Online) "The other player left the match or lost their connection." else "The other player left or the Wi-Fi connection dropped.")
}

@Composable
private fun BackHomeButton(onHome: () -> Unit, theme: com.ralmelin.tictactoe.themes.GameTheme) {
    TextButton(onClick = onHome) { Text("Back to Home", color = theme.accent) }
}

@Composable
private fun PlayerHud(config: MatchConfig, mark: Mark, score: Int, active: Boolean, modifier: Modifier = Modifier, alignEnd: Boolean = false, nameOverride: String? = null, avatarOverride: String? = null) {
    // Both theme color lists need at least two entries, because the avatar gradient reads indices
    // 0 and 1. Each color is drawn at 0.9 alpha.
    val theme = LocalGameTheme.current; val p = config.player(mark); val name = nameOverride ?: p.name; val avatar = avatarOverride ?: p.avatar; val color = if (mark == Mark.X) theme.xColors else theme.oColors
    PanelCard(modifier, active = active) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // With alignEnd the card is mirrored: the name column is right-aligned and the avatar
            // sits at the far end, so the two player cards can face each other.
            if (alignEnd) { Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                // "Your turn" shows only while this player's card is active.
                Text(name, color = theme.textPrimary, fontWeight = FontWeight.Bold, maxLines = 1); if (active) Text("Your turn", color = theme.accent, style = MaterialTheme.typography.labelSmall) }
                Spacer(Modifier.width(8.dp))
                // The mark badge overlays the bottom-end corner of the 46dp avatar circle.
                Box(Modifier.size(46.dp).clip(CircleShape).background(Brush.linearGradient(listOf(color[0].copy(0.9f), color[1].copy(0.9f)))), contentAlignment = Alignment.Center) { Text(avatar, style = MaterialTheme.typography.titleLarge); MarkBadge(mark, Modifier.align(Alignment.BottomEnd), size = 18.dp) } }
            else { Box(Modifier.size(46.dp).clip(CircleShape).background(Brush.linearGradient(listOf(color[0].copy(0.9f), color[1].copy(0.9f)))), contentAlignment = Alignment.Center) { Text(avatar, style = MaterialTheme.typography.titleLarge); MarkBadge(mark, Modifier.align(Alignment.BottomEnd), size = 18.dp) }
                Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text(name, color = theme.textPrimary, fontWeight = FontWeight.Bold, maxLines = 1); if (active) Text("Your turn", color = theme.accent, style = MaterialTheme.typography.labelSmall) } }
        }
    }
}
