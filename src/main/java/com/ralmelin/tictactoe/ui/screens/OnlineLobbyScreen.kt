/*
 * Shows the online lobby, where a player connects to the game server and then chooses quick
 * matchmaking, creating a room or joining one by code. One OnlineSession is kept in Compose state
 * and is created again whenever sessionGen changes. Its status, room code, match state and peer
 * flows are collected into the values that pick which panel is shown. Button taps call session
 * methods directly, and the UI follows the flows they update. When the status reaches IN_GAME with
 * a match present, the screen builds a MatchConfig, passes the live session on through onMatched,
 * and from then on no longer stops that session when it leaves.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.PlayerInfo
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.game.NetRole
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.net.OnlineSession
import com.ralmelin.tictactoe.net.OnlineStatus
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.protocol.OnlineProtocol
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.CodeTiles
import com.ralmelin.tictactoe.ui.components.GhostButton
import com.ralmelin.tictactoe.ui.components.NeonButton
import com.ralmelin.tictactoe.ui.components.NoticeOverlay
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.PulseDot
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.SearchingPulse
import com.ralmelin.tictactoe.ui.components.SectionLabel
import com.ralmelin.tictactoe.ui.components.SegmentedToggle
import com.ralmelin.tictactoe.ui.components.SelectChip
import com.ralmelin.tictactoe.ui.components.TopBar

/**
 * Lobby screen for one online match attempt. variant only sets the initial picker selection.
 * onMatched fires at most once, with the session wrapped in NetRole.Online, so the gameplay screen
 * owns that session afterwards.
 */
@Composable
fun OnlineLobbyScreen(
    container: AppContainer,
    profile: ProfileState,
    variant: Variant,
    onBack: () -> Unit,
    onMatched: (MatchConfig, NetRole) -> Unit,
) {
    val theme = LocalGameTheme.current
    val clipboard = LocalClipboardManager.current
    // Negates the reduced-motion setting, so every pulse animation on this screen stops when the
    // user has asked for less motion.
    val animate = !profile.settings.reducedMotion

    var tab by rememberSaveable { mutableIntStateOf(0) }          // 0 quick match, 1 create room, 2 join code
    // The variant is stored as an index into Variant.entries so that rememberSaveable keeps a
    // plain Int. chosenVariant below maps it back.
    var variantIndex by rememberSaveable { mutableIntStateOf(Variant.entries.indexOf(variant)) }
    var timerSecs by rememberSaveable { mutableIntStateOf(30) }   // 0 = no timer
    var joinCode by rememberSaveable { mutableStateOf("") }
    // Held with plain remember, not rememberSaveable, so a pending notice is lost when the screen
    // is recreated.
    var notice by remember { mutableStateOf<String?>(null) }
    // Once true, the session belongs to the gameplay screen. Both the dispose handler and the
    // handoff effect check it, so the session is neither stopped here nor handed off twice.
    var handedOff by remember { mutableStateOf(false) }
    // Used only as the key of the session-creating effect. Each increment, for example from TRY
    // AGAIN, cancels the running effect and starts it again.
    var sessionGen by remember { mutableIntStateOf(0) }
    var session by remember { mutableStateOf<OnlineSession?>(null) }
    val chosenVariant = Variant.entries[variantIndex]

    // (re)create the session whenever the screen enters or the player taps retry
    LaunchedEffect(sessionGen) {
        // On first entry session is still null, so nothing is stopped. On a retry the previous
        // session is stopped before the new one replaces it.
        session?.stop()
        val deviceId = container.profileRepo.ensureDeviceId()
        session = OnlineSession(profile.name, profile.avatar, deviceId).also { it.connect() }
    }
    // Keyed on Unit, so it runs once per visit. The onDispose lambda reads session and handedOff
    // when it runs, so it stops whichever session is current at that moment.
    DisposableEffect(Unit) { onDispose { if (!handedOff) session?.stop() } }

    // Until the first session exists, status falls back to CONNECTING, so the busy spinner shows
    // during setup. The other flows read as null for that time.
    val status = session?.status?.collectAsState()?.value ?: OnlineStatus.CONNECTING
    val roomCode = session?.roomCode?.collectAsState()?.value
    val match = session?.state?.collectAsState()?.value
    val peer = session?.peer?.collectAsState()?.value
    // Rekeyed on the session, so a retry drops the old collector and listens to the new session.
    // Each emitted message replaces the current notice.
    LaunchedEffect(session) { session?.notice?.collect { notice = it } }

    // server confirmed the match → hand the session over to the gameplay screen
    LaunchedEffect(status, match) {
        val s = session ?: return@LaunchedEffect
        // Reads the peer's current value directly instead of the collected peer, because this
        // effect is keyed only on status and match.
        val opp = s.peer.value ?: return@LaunchedEffect
        // This effect reruns whenever status or match changes, so handedOff ensures onMatched
        // fires once. It waits until a session and a peer both exist, and it is not rekeyed by the
        // peer alone.
        if (status == OnlineStatus.IN_GAME && match != null && !handedOff) {
            handedOff = true
            val me = PlayerInfo(profile.name, profile.avatar, s.myMark, isLocal = true)
            // The opponent always gets the mark opposite to the local player's. For example, if
            // myMark is O, foe is X and becomes playerX, while me becomes playerO.
            val foe = PlayerInfo(opp.name, opp.avatar, s.myMark.other, isLocal = false)
            onMatched(
                MatchConfig(
                    variant = s.variant,
                    mode = GameMode.ONLINE,
                    playerX = if (s.myMark == Mark.X) me else foe,
                    playerO = if (s.myMark == Mark.O) me else foe,
                    primaryMark = s.myMark,
                ),
                NetRole.Online(s),
            )
        }
    }

    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            TopBar("Online Match", onBack)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                // Status alone picks the panel. Any status not listed here shows the mode tabs and
                // setup controls.
                when (status) {
                    OnlineStatus.CONNECTING -> BusyPanel("Connecting to the game server…")
                    OnlineStatus.FAILED, OnlineStatus.CLOSED -> {
                        PanelCard(Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.fillMaxWidth().padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text("📡", fontSize = 34.sp)
                                Text("Can't reach the server.\nCheck your internet connection.",
                                    color = theme.onSurfaceFaint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                                // Incrementing sessionGen restarts the session effect, which stops
                                // the failed session and connects a new one.
                                NeonButton("TRY AGAIN", { sessionGen++ })
                            }
                        }
                    }
                    OnlineStatus.QUEUED -> {
                        // The subtitle always states a 30-second timer, and quickMatch below is
                        // passed only the variant. The timer chosen on the Create room tab never
                        // affects this path.
                        SearchPanel("Looking for an opponent…", "${chosenVariant.title} · ⏱ 30s per move", animate)
                        Spacer(Modifier.height(14.dp))
                        GhostButton("Cancel", { session?.cancel() }, Modifier.fillMaxWidth())
                    }
                    OnlineStatus.ROOM_WAITING -> {
                        PanelCard(Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.fillMaxWidth().padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("ROOM CODE", color = theme.onSurfaceFaint,
                                    style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 3.sp))
                                Spacer(Modifier.height(12.dp))
                                // Shows a dotted placeholder until the server has supplied a room
                                // code.
                                CodeTiles(roomCode ?: "·····")
                                Spacer(Modifier.height(14.dp))
                                // Shows the timer this screen selected locally. The value is not
                                // read back from the session.
                                Text("${chosenVariant.title} · ${timerLabel(timerSecs)}",
                                    color = theme.onSurfaceFaint, style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(16.dp))
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    PulseDot(color = theme.accent, animate = animate)
                                    Text("Waiting for a friend to join…", color = theme.onSurface, style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(Modifier.height(6.dp))
                                Text("Share the code — the match starts the moment your friend joins.",
                                    color = theme.onSurfaceFaint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            GhostButton("📋 Copy code", {
                                // Does nothing while the room code is still null. Otherwise it
                                // copies the code and confirms the copy through the notice
                                // overlay.
                                roomCode?.let {
                                    clipboard.setText(AnnotatedString(it))
                                    notice = "Code copied!"
                                }
                            }, Modifier.weight(1f))
                            GhostButton("Cancel", { session?.cancel() }, Modifier.weight(1f))
                        }
                    }
                    else -> {
                        SegmentedToggle(listOf("Quick Match", "Create room", "Join code"), tab, { tab = it }, Modifier.fillMaxWidth())
                        Spacer(Modifier.height(16.dp))
                        // Joining sends only the code, so the variant picker is hidden on the Join
                        // code tab.
                        if (tab != 2) {
                            SectionLabel("Variant")
                            SegmentedToggle(Variant.entries.map { it.title }, variantIndex, { variantIndex = it }, Modifier.fillMaxWidth())
                            Spacer(Modifier.height(6.dp))
                            Text(chosenVariant.tagline, Modifier.padding(horizontal = 4.dp),
                                color = theme.onSurfaceFaint, style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(16.dp))
                        }
                        when (tab) {
                            0 -> {
                                Text("Play anyone in the world. Matches use a 30-second move timer.",
                                    color = theme.onSurfaceFaint, style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(18.dp))
                                NeonButton("FIND MATCH", { session?.quickMatch(chosenVariant) }, Modifier.fillMaxWidth())
                            }
                            1 -> {
                                SectionLabel("Move timer")
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // One chip per allowed timer value from the protocol. A chip
                                    // shows as selected when its value equals timerSecs, and 0 is
                                    // labelled "No timer".
                                    for (t in OnlineProtocol.TIMER_CHOICES) {
                                        SelectChip(timerLabel(t), timerSecs == t, { timerSecs = t }, Modifier.weight(1f))
                                    }
                                }
                                Spacer(Modifier.height(18.dp))
                                NeonButton("CREATE ROOM", { session?.createRoom(chosenVariant, timerSecs) }, Modifier.fillMaxWidth())
                            }
                            2 -> {
                                SectionLabel("Friend's code")
                                OutlinedTextField(
                                    value = joinCode,
                                    // keep only characters used in room codes, at most 5
                                    onValueChange = { joinCode = it.uppercase().filter { c -> c in OnlineProtocol.CODE_ALPHABET }.take(OnlineProtocol.CODE_LENGTH) },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = MaterialTheme.typography.headlineSmall.copy(letterSpacing = 6.sp, textAlign = TextAlign.Center),
                                    placeholder = { Text("ABCDE", color = theme.onSurfaceFaint) },
                                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                                    singleLine = true,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = theme.onSurface,
                                        unfocusedTextColor = theme.onSurface,
                                        cursorColor = theme.accent,
                                        focusedBorderColor = theme.accent,
                                        unfocusedBorderColor = theme.onSurfaceFaint,
                                    ),
                                )
                                Spacer(Modifier.height(18.dp))
                                // Because of the filtering above, the length can never exceed
                                // CODE_LENGTH. The button is therefore enabled only when a
                                // complete code has been typed.
                                NeonButton("JOIN ROOM", { session?.joinRoom(joinCode) }, Modifier.fillMaxWidth(), enabled = joinCode.length == OnlineProtocol.CODE_LENGTH)
                            }
                        }
                        // Shown only in the setup form, using whatever peer the current session
                        // still holds. A new session created by a retry starts this line over.
                        if (peer != null) {
                            Spacer(Modifier.height(14.dp))
                            Text(
                                "Last opponent: ${peer.avatar} ${peer.name}",
                                color = theme.onSurfaceFaint, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        // Declared after the main column, so the notice is drawn on top of the content, aligned to
        // the bottom of the backdrop. Dismissing it clears notice, which hides the overlay.
        Box(Modifier.align(Alignment.BottomCenter)) {
            NoticeOverlay(notice, { notice = null })
        }
    }
}

/**
 * Turns a timer value in seconds into a label: 0 gives "No timer" and 45 gives "45s". It is shared
 * by the timer chips and the room summary.
 */
private fun timerLabel(secs: Int) = if (secs == 0) "No timer" else "${secs}s"

/**
 * Panel shown while queued for quick matchmaking: a pulsing globe, then a title and a fainter
 * subtitle. The pulse animates only when animate is true.
 */
@Composable
private fun SearchPanel(title: String, subtitle: String, animate: Boolean) {
    val theme = LocalGameTheme.current
    PanelCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SearchingPulse(animate = animate) {
                Text("🌐", fontSize = 30.sp)
            }
            Text(title, color = theme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = theme.onSurfaceFaint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Plain spinner panel with one centred message. It is shown while the session status is
 * CONNECTING, which also covers the time before any session exists.
 */
@Composable
private fun BusyPanel(message: String) {
    val theme = LocalGameTheme.current
    PanelCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(color = theme.accent)
            Text(message, color = theme.onSurfaceFaint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
