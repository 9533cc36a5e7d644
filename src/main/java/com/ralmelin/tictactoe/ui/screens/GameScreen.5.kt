package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.ui.components.GhostButton
import com.ralmelin.tictactoe.ui.components.NeonButton

// Content of the result overlay: the outcome of the match, the coins earned,
// and the rematch and home buttons.
@Composable
private fun ResultOverlayContent(
    winner: Mark?,
    config: MatchConfig,
    theme: GameTheme,
    controller: GameController,
    onHome: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null winner is a draw. Otherwise the title uses the name that config gives for the
        // winning mark, upper-cased.
        val (title, emoji) = when (winner) {
            null -> "IT'S A DRAW" to "🤝"
            else -> "${config.player(winner).name.uppercase()} WINS!" to "🏆"
        }
        Text(emoji, fontSize = 44.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = theme.onSurface, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium)
        // The coins line and its spacer appear only for a positive amount, so a zero or negative
        // amount leaves no gap.
        if (controller.coinsEarned > 0) {
            Spacer(Modifier.height(8.dp))
            Text("+${controller.coinsEarned} 🪙 earned", color = theme.accent,
                style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(20.dp))
        // This button differs from the one below only in passing false to rematch.
        NeonButton("REMATCH", { controller.rematch(false) }, Modifier.fillMaxWidth())
        // Only pass-and-play offers the second rematch button, so other modes can only call
        // rematch with false.
        if (config.mode == GameMode.PASS_PLAY) {
            Spacer(Modifier.height(10.dp))
            GhostButton("Rematch · swap who starts", { controller.rematch(true) },
                Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(10.dp))
        GhostButton("Home", onHome, Modifier.fillMaxWidth())
    }
}
