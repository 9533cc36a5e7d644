package com.ralmelin.tictactoe.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.game.NetRole
import com.ralmelin.tictactoe.net.OnlineStatus
import com.ralmelin.tictactoe.net.PeerInfo
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.ui.components.BoardView
import com.ralmelin.tictactoe.ui.components.GhostButton
import com.ralmelin.tictactoe.ui.components.NoticeOverlay
import com.ralmelin.tictactoe.ui.components.TopBar

/*
 * Main game screen content: the top bar, both player panels with the score line, the status and
 * timer text, the board, the control row, and the overlays for the result, waiting and notices.
 */
@Composable
private fun BoxScope.GameScreenContent(
    state: GameState,
    controller: GameController,
    config: MatchConfig,
    animate: Boolean,
    waitingForNext: Boolean,
    modeLabel: String,
    onExit: () -> Unit,
    onlineStatus: OnlineStatus,
    oppOnline: Boolean,
    netRole: NetRole?,
    theme: GameTheme,
    profile: ProfileState,
    remoteMark: Mark?,
    livePeer: PeerInfo?,
    remainSecs: MutableState<Int?>,
    showResult: MutableState<Boolean>,
    onHome: () -> Unit,
    onlineRoomCode: String?,
    netNotice: MutableState<String?>,
) {
    Column(Modifier.fillMaxSize()) {
        TopBar(modeLabel, onExit) { topBarActions(profile) }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The turn highlight goes off once the game is over. The peer's name and avatar
            // replace X's only when the remote side plays X and peer info is present.
            PlayerHud(
                config,
                Mark.X,
                controller.scores.x,
                !state.isOver && state.turn == Mark.X,
                Modifier.weight(1f),
                nameOverride = if (remoteMark == Mark.X && livePeer != null) livePeer.name else null,
                avatarOverride = if (remoteMark == Mark.X && livePeer != null) livePeer.avatar else null,
            )
            Column(
                Modifier.padding(horizontal = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "${controller.scores.x} : ${controller.scores.o}",
                    color = theme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The draw count appears only in the classic variant and only once a draw has
                // happened.
                if (config.variant == Variant.CLASSIC && controller.scores.draws > 0) {
                    Text(
                        "${controller.scores.draws} drawn",
                        color = theme.onSurfaceFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Same rules as the X panel, applied to O.
            PlayerHud(
                config,
                Mark.O,
                controller.scores.o,
                !state.isOver && state.turn == Mark.O,
                Modifier.weight(1f),
                true,
                if (remoteMark == Mark.O && livePeer != null) livePeer.name else null,
                if (remoteMark == Mark.O && livePeer != null) livePeer.avatar else null,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Order matters: a local reconnect outranks everything, an opponent drop shows only while
        // the game is running, and an ended game shows a blank line before any turn text is
        // chosen. "Your turn" is used online and against the AI; pass-and-play falls through to
        // the named player's turn.
        val status = when {
            onlineStatus == OnlineStatus.RECONNECTING -> "Reconnecting\u2026"
            !oppOnline && !state.isOver -> "Opponent reconnecting\u2026"
            state.isOver -> " "
            controller.aiThinking -> "AI is thinking\u2026"
            controller.isLocalTurn() && netRole != null -> "Your turn"
            controller.isLocalTurn() && config.mode == GameMode.VS_AI -> "Your turn"
            netRole != null -> "Waiting for ${config.player(state.turn).name}\u2026"
            else -> "${config.player(state.turn).name}'s turn"
        }
        // The accent colour follows the local turn, even when the status text reports a reconnect.
        Text(
            status,
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            color = if (controller.isLocalTurn()) theme.accent else theme.onSurfaceFaint,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )

        // The null check here is what lets the colour test below use !!.
        if (remainSecs.value != null && !state.isOver) {
            Text(
                "\u23f1 ${remainSecs.value}s",
                Modifier.fillMaxWidth(),
                // The timer turns to the first X colour in the last five seconds.
                color = if (remainSecs.value!! <= 5) theme.xColors.first() else theme.onSurfaceFaint,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Input is accepted only on the local player's turn, never while the result is showing
            // or the connection is reconnecting.
            BoardView(
                state,
                controller.isLocalTurn() && !showResult.value && onlineStatus != OnlineStatus.RECONNECTING,
                controller::play,
                Modifier.fillMaxWidth(),
                controller.hintCell,
                profile.settings.reducedMotion,
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Undo exists only offline, since netRole is null there.
            if (netRole == null) {
                GhostButton("\u21a9 Undo", controller::undo, Modifier.weight(1f), controller.canUndo)
            }
            // Hints are offered only against the AI, and only on the local turn of a running game.
            if (config.mode == GameMode.VS_AI) {
                GhostButton(
                    "\ud83d\udca1 Hint \u00b7 25",
                    controller::hint,
                    Modifier.weight(1f),
                    controller.isLocalTurn() && !state.isOver,
                )
            }
            // Online, restart is allowed only once the game is over. Offline it is always allowed.
            GhostButton(
                "\u27f3 Restart",
                { controller.restart() },
                Modifier.weight(1f),
                netRole == null || state.isOver,
            )
        }
    }

    // Offline there is no local mark, so primaryMark counts as "you". A draw has no winner and is
    // never a win.
    val youWon = if (state.winner != null) {
        state.winner == (controller.localMark ?: config.primaryMark)
    } else {
        false
    }
    // && binds before ||: in pass-and-play any decided game celebrates, not only a win for
    // primaryMark, and nothing celebrates when animate is false.
    val celebrate = animate &&
        (youWon || config.mode == GameMode.PASS_PLAY && state.winner != null)

    // The result overlay stays hidden while waitingForNext, so it never shows together with the
    // waiting overlay.
    AnimatedVisibility(
        showResult.value && !waitingForNext,
        Modifier.fillMaxSize(),
        enter = fadeIn() + slideInVertically { it / 6 },
        exit = fadeOut(),
    ) {
        gameOverContent(config, controller, celebrate, onHome)
    }

    AnimatedVisibility(
        waitingForNext,
        Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        waitingContent(onlineRoomCode, animate, onExit)
    }

    // Drawn last so notices sit above both overlays, with the network notice stacked above the
    // controller toast.
    Box(Modifier.align(Alignment.BottomCenter)) {
        Column {
            NoticeOverlay(netNotice.value, { netNotice.value = null })
            NoticeOverlay(controller.toast, controller::clearToast)
        }
    }
}
