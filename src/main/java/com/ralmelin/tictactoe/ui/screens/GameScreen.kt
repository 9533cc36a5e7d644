/*
 * Runs one tic-tac-toe match screen: it creates a GameController once, collects the LAN or online
 * session's status, peer, deadline, notice and event flows into local Compose state, and draws
 * everything through GameScreenContent inside a ScreenBackdrop. Several flags (result sheet,
 * remaining seconds, network notice) are kept as MutableState holders and passed down, so the
 * child composables read the latest value and can clear a notice themselves. Game-over triggers
 * haptics at once and shows the result sheet 1.1 s later. A LAN host or an online room that loses
 * its opponent switches to a waiting overlay rather than the opponent-left dialog. Leaving the
 * screen closes the controller and stops whichever session the role carries.
 */
package com.ralmelin.tictactoe.ui.screens

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.game.NetRole
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.net.LanEvent
import com.ralmelin.tictactoe.net.OnlineStatus
import com.ralmelin.tictactoe.net.PeerInfo
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.AvatarBadge
import com.ralmelin.tictactoe.ui.components.BoardView
import com.ralmelin.tictactoe.ui.components.CodeTiles
import com.ralmelin.tictactoe.ui.components.CoinChip
import com.ralmelin.tictactoe.ui.components.ConfettiBurst
import com.ralmelin.tictactoe.ui.components.GhostButton
import com.ralmelin.tictactoe.ui.components.NeonButton
import com.ralmelin.tictactoe.ui.components.NoticeOverlay
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.SearchingPulse
import com.ralmelin.tictactoe.ui.components.TopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Entry composable for a match; netRole is null for local games, and its subtype picks which
 * session's flows are collected and how the screen is torn down on dispose.
 */
@Composable
fun GameScreen(
    container: AppContainer,
    profile: ProfileState,
    config: MatchConfig,
    netRole: NetRole?,
    onExit: () -> Unit,
    onHome: () -> Unit,
) {
    val theme = LocalGameTheme.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Remembered without keys, so the controller is built once for this screen and later changes
    // to config or netRole do not rebuild it; it is given the composition's coroutine scope, which
    // is cancelled when the screen leaves.
    val controller = remember {
        GameController(
            config,
            scope,
            container.profileRepo,
            container.sound,
            netRole,
        )
    }
    // Keyed on Unit, so it is registered once and its only job is the onDispose teardown in
    // gameScreenOnDispose.
    DisposableEffect(Unit) {
        gameScreenDisposeEffect(controller, netRole, this)
    }
    // Read again on each composition; the effects below key on its isOver and moveCount to react
    // to game-over and new placements.
    val state = controller.state
    // Held as a MutableState, not only as a delegated var, because GameScreenContent receives the
    // holder and reads showResult.value to block board taps and show the result overlay.
    val showResultState = remember { mutableStateOf(false) }
    var showResult by showResultState
    var peerLeft by remember { mutableStateOf(false) }
    // The coach dialog starts open only for the Infinity variant when the profile has not yet
    // recorded it as seen; the initial value is remembered, so a later profile update does not
    // reopen it on this screen.
    val showCoachState = remember {
        mutableStateOf(config.variant == Variant.INFINITY && !profile.infinityCoachSeen)
    }
    val showCoach by showCoachState
    // Shared with GameScreenContent, whose NoticeOverlay sets it back to null when the notice is
    // dismissed.
    val netNoticeState = remember { mutableStateOf<String?>(null) }
    var netNotice by netNoticeState

    // online is non-null only for NetRole.Online, and every value below then comes from that
    // session; for LAN and local games they stay null, except oppOnline, which defaults to true so
    // the "Opponent reconnecting" status never shows there.
    val online = netRole as? NetRole.Online
    val onlineSession = online?.session
    val onlineStatus: OnlineStatus? = onlineSession?.status?.collectAsState()?.value
    val oppOnline = onlineSession?.oppOnline?.collectAsState()?.value ?: true
    val onlineDeadlineAt = onlineSession?.deadlineAt?.collectAsState()?.value
    val onlineRoomCode = onlineSession?.roomCode?.collectAsState()?.value
    // Reduced motion turns this off, which drops the confetti and passes false to the waiting
    // overlay's pulse.
    val animate = !profile.settings.reducedMotion

    // ---- opponent identity ----
    val livePeer: PeerInfo? = when (netRole) {
        is NetRole.Host -> netRole.session.peer.collectAsState().value
        is NetRole.Client -> netRole.session.peer.collectAsState().value
        is NetRole.Online -> netRole.session.peer.collectAsState().value
        else -> null
    }

    // When localMark is null, remoteMark is null too, and no seat is renamed or given the peer's
    // avatar.
    val localMark = controller.localMark
    val remoteMark = localMark?.other
    val isLanHost = netRole is NetRole.Host

    // ---- waiting for the next opponent (online room or LAN host) ----
    var lanHostWaiting by remember { mutableStateOf(false) }
    // True in two cases: an online room the server reports as ROOM_WAITING, or a LAN host whose
    // peer has left. While it is true, the result overlay and the opponent-left dialog are both
    // held back and the waiting overlay shows instead.
    val waitingForNext = (online != null && onlineStatus == OnlineStatus.ROOM_WAITING) ||
        (isLanHost && lanHostWaiting)

    // After waiting in the room, clear scores when play begins again.
    var sawRoomWaiting by remember { mutableStateOf(false) }
    // Runs again on every status change. Sequence IN_GAME → ROOM_WAITING → IN_GAME resets the
    // scores once, at the second IN_GAME, and clears the flag; the first IN_GAME of a session
    // finds the flag false and keeps the scores. A null status (not online) hits the else branch.
    LaunchedEffect(onlineStatus) {
        when (onlineStatus) {
            OnlineStatus.ROOM_WAITING -> sawRoomWaiting = true
            OnlineStatus.IN_GAME -> if (sawRoomWaiting) {
                sawRoomWaiting = false
                controller.resetScores()
            }
            else -> {}
        }
    }

    // ---- own countdown toward the server's turn deadline (monotonic clock) ----
    val remainSecsState = remember { mutableStateOf<Int?>(null) }
    var remainSecs by remainSecsState
    // Restarts when the server sends a new deadline or the game ends. Deadline and clock are both
    // on the elapsedRealtime base, and the value is rounded up to whole seconds: rem 1001 ms gives
    // 2, rem 1000 gives 1, rem 1 gives 1, rem 0 gives 0. The loop polls every 250 ms and stops at
    // the first tick at or past the deadline, leaving 0 on screen.
    LaunchedEffect(onlineDeadlineAt, state.isOver) {
        if (online == null || onlineDeadlineAt == null || state.isOver) {
            remainSecs = null
            return@LaunchedEffect
        }
        while (true) {
            val rem = onlineDeadlineAt - SystemClock.elapsedRealtime()
            remainSecs = ((rem + 999) / 1000).toInt().coerceAtLeast(0)
            if (rem <= 0) break
            delay(250)
        }
    }

    // ---- online session notices ----
    if (online != null) {
        // Collects for the whole life of the screen; each notice replaces the one before, even if
        // that one was still showing.
        LaunchedEffect(Unit) { online.session.notice.collect { netNotice = it } }
    }

    // ---- result sheet ----
    LaunchedEffect(state.isOver) {
        if (state.isOver) {
            delay(1100)
            showResult = true
        } else showResult = false
    }

    // ---- haptics on placement ----
    LaunchedEffect(state.moveCount) {
        // The moveCount > 0 check skips the effect's first run at composition and the reset to
        // zero after a rematch, so only real placements buzz.
        if (profile.settings.haptics && state.moveCount > 0) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }
    LaunchedEffect(state.isOver) {
        if (profile.settings.haptics && state.isOver) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // ---- session events ----
    LaunchedEffect(netRole) {
        val events: Flow<LanEvent> = when (netRole) {
            is NetRole.Host -> netRole.session.events
            is NetRole.Client -> netRole.session.events
            is NetRole.Online -> netRole.session.events
            else -> return@LaunchedEffect
        }
        events.collect { event ->
            when (event) {
                LanEvent.PeerLeft -> {
                    if (isLanHost) lanHostWaiting = true
                    else peerLeft = true
                }
                is LanEvent.Error -> peerLeft = true
                // A room's next player joining starts a new match: the earlier leave is over, and
                // a waiting LAN host starts fresh scores.
                is LanEvent.PeerJoined -> {
                    peerLeft = false
                    if (lanHostWaiting) { lanHostWaiting = false; controller.resetScores() }
                }
                else -> {}
            }
        }
    }

    // Joins the variant title and the mode title with a middle dot for the top bar.
    val modeLabel = "${config.variant.title} · ${config.mode.title}"
    // The remote seat is named after the live peer, who may be a room's next player.
    val shownConfig = when {
        // No live peer or no remote seat leaves config as given. For example, a local player on O
        // has remoteMark X, so only playerX takes the peer's name. Avatars are not copied here;
        // PlayerHud gets them through its override arguments.
        livePeer == null || remoteMark == null -> config
        remoteMark == Mark.X -> config.copy(playerX = config.playerX.copy(name = livePeer.name))
        else -> config.copy(playerO = config.playerO.copy(name = livePeer.name))
    }

    ScreenBackdrop {
        // Holders rather than plain values go down for remainSecs, showResult and netNotice, so
        // the content reads their current values and can write netNotice.
        GameScreenContent(state, controller, shownConfig, animate, waitingForNext, modeLabel, onExit, onlineStatus, oppOnline, netRole, theme, profile, remoteMark, livePeer, remainSecsState, showResultState, onHome, onlineRoomCode, netNoticeState)
    }

    // ---- first Infinity coach ----
    if (showCoach) {
        // The empty onDismissRequest means tapping outside or pressing back does not close the
        // dialog; only CoachButton hides it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { CoachButton(scope, container, showCoachState, theme) },
            title = { CoachTitle() },
            text = { CoachText() },
            containerColor = theme.surfaceHigh,
            titleContentColor = theme.onSurface,
            textContentColor = theme.onSurface,
        )
    }

    // ---- opponent left ----
    if (peerLeft && !waitingForNext) {
        // Also has an empty dismiss handler, so Back to Home is the only way out. A LAN host never
        // sees it after PeerLeft, because that case sets lanHostWaiting instead of peerLeft.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { BackHomeButton(onHome, theme) },
            title = { PeerLeftTitle() },
            text = { NetRoleNotice(netRole) },
            containerColor = theme.surfaceHigh,
            titleContentColor = theme.onSurface,
            textContentColor = theme.onSurface,
        )
    }
}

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
    onlineStatus: OnlineStatus?,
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
        TopBar(modeLabel, onExit) { GameCoinChip(profile) }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The X seat is on the left; the live peer's name and avatar replace the configured
            // ones only when the remote seat is X and a peer is known.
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
                // The draw count shows only in Classic and only once at least one round has been
                // drawn.
                if (config.variant == Variant.CLASSIC && controller.scores.draws > 0) {
                    Text(
                        "${controller.scores.draws} drawn",
                        color = theme.onSurfaceFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The O seat passes alignEnd = true, so its row is mirrored with the name before the
            // avatar.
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

        // Branch order sets priority: the own reconnect comes first, then an offline opponent,
        // then a blank line at game over (a space, so the line keeps its height), then AI
        // thinking. "Your turn" is used for networked and VS_AI games, and pass-play falls through
        // to naming whoever moves next.
        val status = when {
            onlineStatus == OnlineStatus.RECONNECTING -> "Reconnecting\u2026"
            !oppOnline && !state.isOver -> "Opponent reconnecting\u2026"
            state.isOver -> " "
            controller.aiThinking -> "AI is thinking\u2026"
            controller.isLocalTurn && netRole != null -> "Your turn"
            controller.isLocalTurn && config.mode == GameMode.VS_AI -> "Your turn"
            netRole != null -> "Waiting for ${config.player(state.turn).name}\u2026"
            else -> "${config.player(state.turn).name}'s turn"
        }
        // Accent colour marks a turn the local user can play; every other status is faint.
        Text(
            status,
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            color = if (controller.isLocalTurn) theme.accent else theme.onSurfaceFaint,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )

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
            // Taps are accepted only on a local turn, while the result sheet is hidden and the own
            // connection is not reconnecting; the hint cell, if any, is drawn by the board.
            BoardView(
                state,
                controller.isLocalTurn && !showResult.value && onlineStatus != OnlineStatus.RECONNECTING,
                controller::onCellTap,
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
            // Undo exists only for local games, Hint only against the AI and only on the player's
            // own turn before the game ends. Restart is always enabled offline but only after game
            // over in networked play, and it calls rematch() with its default argument.
            if (netRole == null) {
                GhostButton("\u21a9 Undo", controller::undo, Modifier.weight(1f), controller.canUndo)
            }
            if (config.mode == GameMode.VS_AI) {
                GhostButton(
                    "\ud83d\udca1 Hint \u00b7 25",
                    controller::requestHint,
                    Modifier.weight(1f),
                    controller.isLocalTurn && !state.isOver,
                )
            }
            GhostButton(
                "\u27f3 Restart",
                { controller.rematch() },
                Modifier.weight(1f),
                netRole == null || state.isOver,
            )
        }
    }

    // A win counts as the user's own when the winner equals the local mark or, when there is no
    // local mark, config.primaryMark; a draw is never a win.
    val youWon = if (state.winner != null) {
        state.winner == (controller.localMark ?: config.primaryMark)
    } else {
        false
    }
    // && binds tighter than ||, so this reads animate and (youWon, or a pass-play game with any
    // winner).
    val celebrate = animate &&
        (youWon || config.mode == GameMode.PASS_PLAY && state.winner != null)

    // The result overlay stays hidden while waitingForNext is true, even after showResult is set;
    // it slides in from one sixth of its height.
    AnimatedVisibility(
        showResult.value && !waitingForNext,
        Modifier.fillMaxSize(),
        enter = fadeIn() + slideInVertically { it / 6 },
        exit = fadeOut(),
    ) {
        ResultOverlayContent(config, controller, celebrate, onHome)
    }

    AnimatedVisibility(
        waitingForNext,
        Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        WaitingOverlayContent(onlineRoomCode, animate, onExit)
    }

    // Notices stack at the bottom: the network notice above the controller's toast. Dismissing the
    // first clears the shared holder, and the second calls consumeToast.
    Box(Modifier.align(Alignment.BottomCenter)) {
        Column {
            NoticeOverlay(netNotice.value, { netNotice.value = null })
            NoticeOverlay(controller.toast, controller::consumeToast)
        }
    }
}

// Helpers for GameScreen: the disposal effect and the accessors of its delegated screen state values.
private fun gameScreenDisposeEffect(controller: GameController, netRole: NetRole?, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        gameScreenOnDispose(controller, netRole)
    }

// Leaving the screen closes the controller and ends the session the game owns.
private fun gameScreenOnDispose(controller: GameController, netRole: NetRole?) {
    controller.close()
    // The controller is closed before the session ends. An online session leaves the match and
    // then stops, LAN sessions only stop, and local games have nothing to end.
    when (netRole) {
        is NetRole.Host -> netRole.session.stop()
        is NetRole.Client -> netRole.session.stop()
        is NetRole.Online -> { netRole.session.leaveMatch(); netRole.session.stop() }
        null -> {}
    }
}

private fun showResult(state: MutableState<Boolean>): Boolean = state.value

private fun setShowResult(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun peerLeft(state: MutableState<Boolean>): Boolean = state.value

private fun setPeerLeft(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun showCoach(state: MutableState<Boolean>): Boolean = state.value

private fun setShowCoach(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun netNotice(state: MutableState<String>): String = state.value

private fun setNetNotice(state: MutableState<String>, value: String) { state.value = value }

private fun lanHostWaiting(state: MutableState<Boolean>): Boolean = state.value

private fun setLanHostWaiting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sawRoomWaiting(state: MutableState<Boolean>): Boolean = state.value

private fun setSawRoomWaiting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun remainSecs(state: MutableState<Int?>): Int? = state.value

private fun setRemainSecs(state: MutableState<Int?>, value: Int?) { state.value = value }

@Composable
private fun GameCoinChip(profile: ProfileState) {
    // Shows the profile's coin balance in the top bar's trailing slot.
    CoinChip(profile.coins)
}

private fun rematchFresh(controller: GameController) {
    controller.rematch(false)
}

// Row of a board cell, three cells per row.
private fun rowOf(index: Int): Int = index / 3

@Composable
private fun AnimatedVisibilityScope.ResultOverlayContent(
    config: MatchConfig,
    controller: GameController,
    celebrate: Boolean,
    onHome: () -> Unit,
) {
    // Thin wrapper so the overlay can be called from inside AnimatedVisibility's content scope.
    ResultOverlay(config, controller, celebrate, onHome)
}

@Composable
private fun AnimatedVisibilityScope.WaitingOverlayContent(roomCode: String?, animate: Boolean, onExit: () -> Unit) {
    // Same wrapper role for the waiting overlay; onExit from GameScreen becomes its leave action.
    WaitingForNextOverlay(roomCode, animate, onExit)
}

private fun clearNetNotice(netNotice: MutableState<String?>) {
    netNotice.value = null
}

@Composable
private fun CoachButton(scope: CoroutineScope, container: AppContainer, showCoach: MutableState<Boolean>, theme: GameTheme) {
    // Hides the dialog at once and then saves the seen flag in the screen's coroutine scope. This
    // screen does not wait for the save, because the dialog's visibility comes only from
    // showCoachState.
    TextButton({ showCoach.value = false; scope.launch { container.profileRepo.markInfinityCoachSeen() } }) { Text("Let's go", color = theme.accent) }
}

@Composable
private fun NetRoleNotice(netRole: NetRole?) {
    // Wording depends on the role: online mentions leaving the match or losing connection, LAN
    // mentions Wi-Fi.
    Text(if (netRole is NetRole.Online) "The other player left the match or lost their connection." else "The other player left or the Wi-Fi connection dropped.")
}

@Composable
private fun BackHomeButton(onHome: () -> Unit, theme: GameTheme) {
    // Calls onHome directly; GameScreen's dispose step then closes the controller and stops the
    // session.
    TextButton(onClick = onHome) { Text("Back to Home", color = theme.accent) }
}

@Composable
private fun CoachTitle() { Text("Infinity mode") }

@Composable
private fun CoachText() { Text(Variant.INFINITY.tagline) }

@Composable
private fun PeerLeftTitle() { Text("Opponent left") }

/**
 * Overrides win over the configured player's name and avatar. The avatar circle is a gradient
 * built from the first two colours of the mark's palette at 0.9 alpha, so each palette needs at
 * least two entries. The "Your turn" label follows the active seat, so in networked play it can
 * also sit on the opponent's panel.
 */
@Composable
private fun PlayerHud(config: MatchConfig, mark: Mark, score: Int, active: Boolean, modifier: Modifier = Modifier, alignEnd: Boolean = false, nameOverride: String? = null, avatarOverride: String? = null) {
    val theme = LocalGameTheme.current; val p = config.player(mark); val name = nameOverride ?: p.name; val avatar = avatarOverride ?: p.avatar; val color = if (mark == Mark.X) theme.xColors else theme.oColors
    PanelCard(modifier, selected = active) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // With alignEnd the name column comes first and the avatar last, mirroring the X panel
            // for the O seat.
            if (alignEnd) { Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                Text(name, color = theme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1); if (active) Text("Your turn", color = theme.accent, style = MaterialTheme.typography.labelSmall) }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.size(46.dp).clip(CircleShape).background(Brush.linearGradient(listOf(color[0].copy(0.9f), color[1].copy(0.9f)))), contentAlignment = Alignment.Center) { Text(avatar, style = MaterialTheme.typography.titleLarge); MarkBadge(mark, Modifier.align(Alignment.BottomEnd), size = 18.dp) } }
            else { Box(Modifier.size(46.dp).clip(CircleShape).background(Brush.linearGradient(listOf(color[0].copy(0.9f), color[1].copy(0.9f)))), contentAlignment = Alignment.Center) { Text(avatar, style = MaterialTheme.typography.titleLarge); MarkBadge(mark, Modifier.align(Alignment.BottomEnd), size = 18.dp) }
                Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text(name, color = theme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1); if (active) Text("Your turn", color = theme.accent, style = MaterialTheme.typography.labelSmall) } }
        }
    }
}

// A small X or O badge in the mark's colours.
@Composable
private fun MarkBadge(mark: Mark, modifier: Modifier = Modifier, size: Dp = 18.dp) {
    val theme = LocalGameTheme.current
    val colors = if (mark == Mark.X) theme.xColors else theme.oColors
    Box(modifier.size(size).clip(CircleShape).background(theme.surfaceHigh), contentAlignment = Alignment.Center) {
        // The glyph takes the first colour of the mark's palette on the theme's surfaceHigh
        // circle.
        Text(if (mark == Mark.X) "✕" else "◯", color = colors.first(), fontSize = (size.value * 0.6f).sp)
    }
}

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
        if (!alignEnd) {
            AvatarBadge(emoji = avatar, size = 36.dp, selected = active, markColor = markColors)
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
            Text(if (mark == Mark.X) "✕" else "◯", fontSize = 15.sp, color = markColors.first(), style = MaterialTheme.typography.titleMedium)
        }
        if (alignEnd) {
            Spacer(Modifier.width(8.dp))
            AvatarBadge(emoji = avatar, size = 36.dp, selected = active, markColor = markColors)
        }
    }
}

/**
 * Covers the whole screen with the last backdrop colour at 0.88 alpha, which also hides the board
 * behind it.
 */
@Composable
private fun WaitingForNextOverlay(roomCode: String?, animate: Boolean, onLeave: () -> Unit) {
    val theme = LocalGameTheme.current
    Box(
        modifier = Modifier.fillMaxSize().background(theme.backdrop.last().copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center
    ) {
        PanelCard(Modifier.fillMaxWidth().padding(28.dp)) {
            WaitingForNextCardContent(animate, theme, roomCode, onLeave)
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Result overlay — shown when a round is over
// ---------------------------------------------------------------------------------------------

@Composable
private fun ResultOverlay(
    config: MatchConfig,
    controller: GameController,
    celebrate: Boolean,
    onHome: () -> Unit,
) {
    // Reads the game state straight from the controller rather than from a parameter.
    val theme = LocalGameTheme.current
    val state = controller.state
    val winner = state.winner

    Box(
        Modifier
            .fillMaxSize()
            .background(theme.backdrop.last().copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center,
    ) {
        // Confetti uses both mark palettes plus the accent, and it appears only when GameScreen
        // decided to celebrate.
        if (celebrate) {
            ConfettiBurst(
                theme.xColors + theme.oColors + theme.accent,
                Modifier.fillMaxSize(),
            )
        }

        // The panel card is padded 28 dp from the screen edges inside the 0.82 alpha scrim.
        PanelCard(
            Modifier.fillMaxWidth().padding(28.dp),
        ) {
            ResultCardContent(winner, config, theme, controller, onHome)
        }
    }
}

@Composable
private fun WaitingForNextCardContent(
    animate: Boolean,
    theme: GameTheme,
    roomCode: String?,
    onLeave: () -> Unit,
) {
    // The pulse animates only when motion is allowed.
    Column(
        Modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SearchingPulse(animate = animate) {
            Text("⏳")
        }
        Text(
            "Your opponent left",
            color = theme.onSurface,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        // The room code is known only for online rooms, so a waiting LAN host sees the generic
        // line with no code tiles.
        if (roomCode != null) {
            Text(
                "The room is still open — share the code to invite the next player.",
                color = theme.onSurfaceFaint,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            CodeTiles(roomCode)
        } else {
            Text(
                "The room is still open — waiting for the next player to join.",
                color = theme.onSurfaceFaint,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            "New scores start fresh when they arrive.",
            color = theme.onSurfaceFaint,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // Leaving runs the onExit passed from GameScreen, and the dispose step then stops the
        // session.
        GhostButton("Close room", onLeave, Modifier.fillMaxWidth())
    }
}

// Content of the result overlay: the outcome of the match, the coins earned,
// and the rematch and home buttons.
@Composable
private fun ResultCardContent(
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
        // A null winner means a draw; otherwise the title is the winning player's configured name
        // in upper case.
        val (title, emoji) = when (winner) {
            null -> "IT'S A DRAW" to "🤝"
            else -> "${config.player(winner).name.uppercase()} WINS!" to "🏆"
        }
        Text(emoji, fontSize = 44.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = theme.onSurface, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium)
        // The coins line is left out when nothing was earned.
        if (controller.coinsEarned > 0) {
            Spacer(Modifier.height(8.dp))
            Text("+${controller.coinsEarned} 🪙 earned", color = theme.accent,
                style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(20.dp))
        // REMATCH keeps the same starting order with rematch(false). Only pass-play also offers
        // rematch(true), which swaps who starts.
        NeonButton("REMATCH", { controller.rematch(false) }, Modifier.fillMaxWidth())
        if (config.mode == GameMode.PASS_PLAY) {
            Spacer(Modifier.height(10.dp))
            GhostButton("Rematch · swap who starts", { controller.rematch(true) },
                Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(10.dp))
        // Home goes through onHome, the same path as the opponent-left dialog.
        GhostButton("Home", onHome, Modifier.fillMaxWidth())
    }
}
