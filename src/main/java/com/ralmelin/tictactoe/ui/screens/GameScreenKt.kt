package com.ralmelin.tictactoe.ui.screens

import android.os.SystemClock
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.game.NetRole
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.net.LanEvent
import com.ralmelin.tictactoe.net.OnlineStatus
import com.ralmelin.tictactoe.net.PeerInfo
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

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
    // Has no keys, so the controller is built once. Later changes to config or netRole do not
    // reach it.
    val controller = remember {
        GameController(
            config,
            scope,
            container.profileRepo,
            container.sound,
            netRole,
        )
    }
    DisposableEffect(Unit) {
        bindSessionLifecycle(controller, netRole, this)
    }
    val state = controller.state
    val showResultState = remember { mutableStateOf(false) }
    var showResult by showResultState
    var peerLeft by remember { mutableStateOf(false) }
    val showCoachState = remember {
        mutableStateOf(config.variant == Variant.INFINITY && !profile.infinityCoachSeen)
    }
    val showCoach by showCoachState
    val netNoticeState = remember { mutableStateOf<String?>(null) }
    var netNotice by netNoticeState

    val online = netRole as? NetRole.Online
    val onlineSession = online?.session
    val onlineStatus: OnlineStatus? = onlineSession?.status?.collectAsState()?.value
    // Without an online session, the opponent counts as present.
    val oppOnline = onlineSession?.oppOnline?.collectAsState()?.value ?: true
    val onlineDeadlineAt = onlineSession?.deadlineAt?.collectAsState()?.value
    val onlineRoomCode = onlineSession?.roomCode?.collectAsState()?.value
    val animate = !profile.settings.reducedMotion

    // ---- opponent identity ----
    val livePeer: PeerInfo? = when (netRole) {
        is NetRole.Host -> netRole.session.peer.collectAsState().value
        is NetRole.Client -> netRole.session.peer.collectAsState().value
        is NetRole.Online -> netRole.session.peer.collectAsState().value
        else -> null
    }

    val localMark = controller.localMark
    val remoteMark = localMark?.other
    val isLanHost = netRole is NetRole.Host

    // ---- waiting for the next opponent (online room or LAN host) ----
    var lanHostWaiting by remember { mutableStateOf(false) }
    val waitingForNext = (online != null && onlineStatus == OnlineStatus.ROOM_WAITING) ||
        (isLanHost && lanHostWaiting)

    // After waiting in the room, clear scores when play begins again.
    var sawRoomWaiting by remember { mutableStateOf(false) }
    // Scores reset only on a ROOM_WAITING to IN_GAME transition. The first IN_GAME, with no wait
    // seen before it, keeps the current scores.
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
    // A new deadline or the game ending cancels the running loop and restarts this effect.
    LaunchedEffect(onlineDeadlineAt, state.isOver()) {
        if (online == null || onlineDeadlineAt == null || state.isOver()) {
            remainSecs = null
            return@LaunchedEffect
        }
        while (true) {
            // onlineDeadlineAt is compared with elapsedRealtime, so it must be on the same
            // monotonic time base. Changes to the wall clock then cannot shift the countdown.
            val rem = onlineDeadlineAt - SystemClock.elapsedRealtime()
            // Rounds up to whole seconds, so 1500 ms shows 2 and 1 ms shows 1. A passed deadline
            // gives a negative remainder, which is held at 0.
            remainSecs = ((rem + 999) / 1000).toInt().coerceAtLeast(0)
            // Breaks only after 0 has been written, so the last value shown is 0 and not a stale
            // 1.
            if (rem <= 0) break
            delay(250)
        }
    }

    // ---- online session notices ----
    if (online != null) {
        LaunchedEffect(Unit) { online.session.notice.collect { netNotice = it } }
    }

    // ---- result sheet ----
    LaunchedEffect(state.isOver()) {
        if (state.isOver()) {
            // If the board resets within 1100 ms, this effect is cancelled and the sheet never
            // opens.
            delay(1100)
            showResult = true
        } else showResult = false
    }

    // ---- haptics on placement ----
    LaunchedEffect(state.moveCount) {
        // Skips moveCount 0, so the first composition and a reset board give no feedback.
        if (profile.settings.haptics && state.moveCount > 0) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }
    LaunchedEffect(state.isOver()) {
        if (profile.settings.haptics && state.isOver()) {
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
                is LanEvent.RemoteMove -> controller.applyRemoteMove(event.index)
                LanEvent.PeerLeft -> {
                    // A LAN host waits for the next peer instead of ending the match. Only a
                    // client gets the opponent-left dialog.
                    if (isLanHost) lanHostWaiting = true
                    else peerLeft = true
                }
                LanEvent.Disconnected -> peerLeft = true
                is LanEvent.Error -> peerLeft = true
                else -> {}
            }
        }
    }

    val modeLabel = "${config.variant.title} · ${config.mode.title}"

    ScreenBackdrop {
        GameContent(state, controller, config, animate, waitingForNext, modeLabel, onExit, onlineStatus, oppOnline, netRole, theme, profile, remoteMark, livePeer, remainSecsState, showResultState, onHome, onlineRoomCode, netNoticeState, this)
    }

    // ---- first Infinity coach ----
    if (showCoach) {
        // The empty onDismissRequest ignores outside taps and back presses, so only the confirm
        // button closes it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { CoachConfirmButton(scope, container, showCoachState, theme) },
            title = { CoachTitle() },
            text = { CoachText() },
            containerColor = theme.surfaceHigh,
            titleContentColor = theme.onSurface,
            textContentColor = theme.onSurface,
        )
    }

    // ---- opponent left ----
    if (peerLeft && !waitingForNext) {
        // Stays hidden while waitingForNext is true, so a host waiting for the next peer never
        // sees it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { PeerLeftConfirmButton(onHome, theme) },
            title = { PeerLeftTitle() },
            text = { PeerLeftText(netRole) },
            containerColor = theme.surfaceHigh,
            titleContentColor = theme.onSurface,
            textContentColor = theme.onSurface,
        )
    }
}
