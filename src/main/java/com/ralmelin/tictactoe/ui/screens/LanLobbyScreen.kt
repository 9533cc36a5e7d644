/*
 * Lets a player either find rooms advertised on the local network and join one as a client, or
 * advertise a room as host. Once matched, it builds a MatchConfig and hands the live session to
 * the game through onMatched. The selected tab drives an effect that switches between NSD
 * discovery and a LanHostSession. The client's status and state flows, read here as Compose state,
 * drive two more effects: one restarts discovery after a failed or closed connection, and one
 * hands off once a game state arrives. handedOff is shared by those effects, the START MATCH
 * button and the dispose hook, so that leaving the screen after a handoff stops discovery but not
 * the session.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.PlayerInfo
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.game.NetRole
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.net.ClientStatus
import com.ralmelin.tictactoe.net.DiscoveredRoom
import com.ralmelin.tictactoe.net.LanClientSession
import com.ralmelin.tictactoe.net.LanHostSession
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.AvatarBadge
import com.ralmelin.tictactoe.ui.components.IconBubble
import com.ralmelin.tictactoe.ui.components.NeonButton
import com.ralmelin.tictactoe.ui.components.NoticeOverlay
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.SearchingPulse
import com.ralmelin.tictactoe.ui.components.SectionLabel
import com.ralmelin.tictactoe.ui.components.SegmentedToggle
import com.ralmelin.tictactoe.ui.components.TopBar

/**
 * LAN multiplayer over Wi-Fi. Uses NSD for discovery, so two phones on the same network find
 * each other. One player hosts a room; the other joins it; the host starts the match and both
 * enter the game.
 */
@Composable
fun LanLobbyScreen(
    container: AppContainer,
    profile: ProfileState,
    variant: Variant,
    onBack: () -> Unit,
    onMatched: (MatchConfig, NetRole) -> Unit,
) {
    val theme = LocalGameTheme.current
    // When reduced motion is on, animate is false. It is passed to WaitingPanel, which forwards it
    // to SearchingPulse.
    val animate = !profile.settings.reducedMotion
    // Index values follow the order of the options list given to SegmentedToggle below, so "Join a
    // room" is 0 and "Host a room" is 1.
    var tab by remember { mutableStateOf(0) } // 0 = join, 1 = host
    // A null value shows no notice. Discovery errors and connection failures set the text, and
    // dismissing the overlay at the bottom clears it back to null.
    var notice by remember { mutableStateOf<String?>(null) }
    // Once this screen hands the session off to the game, it must not stop it again on dispose.
    var handedOff by remember { mutableStateOf(false) }

    // Host session
    var hostSession by remember { mutableStateOf<LanHostSession?>(null) }
    // This is null both while no host session exists and while nobody has joined it yet. That null
    // check gates the START MATCH button and the "Waiting…" placeholder.
    val hostPeer = hostSession?.peer?.collectAsState()?.value

    // Client session
    val rooms = remember { mutableStateListOf<DiscoveredRoom>() }
    var clientSession by remember { mutableStateOf<LanClientSession?>(null) }
    // All three client values stay null until a room is tapped and a LanClientSession is created.
    // With a null status, the join view falls through to the room list.
    val clientPeer = clientSession?.peer?.collectAsState()?.value
    val clientStatus = clientSession?.status?.collectAsState()?.value
    val clientState = clientSession?.state?.collectAsState()?.value

    // Start/stop discovery or hosting depending on the selected tab.
    LaunchedEffect(tab) {
        // Joining tears down any hosted room first, so this phone stops advertising. The onFound
        // callback checks serviceName before adding, so a room reported twice appears only once in
        // the list.
        if (tab == 0) {
            hostSession?.stop(); hostSession = null
            container.nsd.discover(
                onFound = { room -> if (rooms.none { it.serviceName == room.serviceName }) rooms.add(room) },
                onLost = { name -> rooms.removeAll { it.serviceName == name } },
                onError = { notice = it },
            )
        } else {
            // Switching to host stops scanning, empties the room list and drops any pending client
            // connection. Without this, a later discovery callback could still add rooms behind
            // the host view.
            container.nsd.stopDiscovery(); rooms.clear()
            clientSession?.stop(); clientSession = null
            // hostSession is only reset to null in the join branch. The guard therefore stops the
            // effect from starting a second session on top of one that already exists.
            if (hostSession == null) {
                // The session is started inside also, before it is stored. The host view reads
                // roomName and peer from it on the next recomposition.
                hostSession = LanHostSession(container.nsd, profile.name, profile.avatar, variant).also { it.start() }
            }
        }
    }
    // The Unit key makes this run once per visit to the screen. onDispose fires when navigation
    // removes the screen, whether through onBack or after onMatched.
    DisposableEffect(Unit) {
        onDispose {
            container.nsd.stopDiscovery()
            // Once handedOff is true the game owns the session, so only discovery is stopped.
            // Otherwise the host or client session would be torn down while the match uses it.
            if (!handedOff) { hostSession?.stop(); clientSession?.stop() }
        }
    }

    // Client: restart discovery if connecting fails or the connection closes.
    LaunchedEffect(clientStatus) {
        // FAILED and CLOSED are handled the same way: drop the client session and scan again.
        // Because the room list is not cleared first, rooms seen earlier stay, and the serviceName
        // check prevents them being added twice. The handedOff check keeps a connection that
        // closes after the match started from bringing the lobby back into discovery.
        if (!handedOff && (clientStatus == ClientStatus.FAILED || clientStatus == ClientStatus.CLOSED)) {
            notice = "Could not connect. Make sure both phones share the same Wi-Fi."
            clientSession?.stop(); clientSession = null
            container.nsd.discover(
                onFound = { room -> if (rooms.none { it.serviceName == room.serviceName }) rooms.add(room) },
                onLost = { name -> rooms.removeAll { it.serviceName == name } },
                onError = { notice = it },
            )
        }
    }

    // Client: hand off to the game once a game state has arrived from the host.
    LaunchedEffect(clientState) {
        // The effect only reruns when clientState changes. If the state arrives before the peer
        // info, this early return means no handoff until a later state arrives.
        val sess = clientSession ?: return@LaunchedEffect
        val peerNow = sess.peer.value ?: return@LaunchedEffect
        if (clientState != null && !handedOff) {
            // Set before onMatched so the dispose that follows navigation leaves the session
            // running.
            handedOff = true
            // The opponent gets the other mark. For example, with myMark X, me holds X and them
            // holds O.
            val me = PlayerInfo(profile.name, profile.avatar, sess.myMark, isHuman = true)
            val them = PlayerInfo(peerNow.name, peerNow.avatar, sess.myMark.other, isHuman = false)
            // playerX is always whoever holds X. For example, with myMark O, playerX is the host
            // and playerO is this phone.
            onMatched(
                MatchConfig(
                    variant = sess.variant, mode = GameMode.LAN,
                    playerX = if (sess.myMark == Mark.X) me else them,
                    playerO = if (sess.myMark == Mark.O) me else them,
                    primaryMark = sess.myMark,
                ),
                NetRole.Client(sess),
            )
        }
    }

    // The top bar stays fixed while the lobby content below scrolls. The notice overlay sits in
    // the backdrop on top of both.
    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            TopBar(title = "Wi-Fi Match · ${variant.title}", onBack = onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            ) {
                // Changing the tab here rekeys the LaunchedEffect(tab) above, which swaps between
                // discovery and hosting.
                SegmentedToggle(options = listOf("Join a room", "Host a room"), selectedIndex = tab, onSelected = { tab = it }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Text(
                    "Both phones must be on the same Wi-Fi network. No internet or account needed.",
                    style = MaterialTheme.typography.bodySmall, color = theme.onSurfaceFaint,
                )
                Spacer(Modifier.height(16.dp))

                // The when branches are checked in order: connecting, then connected. Anything
                // else falls to the room list, including a null status and FAILED or CLOSED in the
                // moment before the status effect clears the session.
                if (tab == 0) {
                    // ---- Join / client view ----
                    when {
                        // Connecting to host
                        clientStatus == ClientStatus.CONNECTING && clientSession != null -> {
                            WaitingPanel("Connecting…", animate, emoji = "🔗")
                        }
                        // Connected — waiting for host to start match
                        clientStatus == ClientStatus.CONNECTED -> {
                            PanelCard(Modifier.fillMaxWidth()) {
                                Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        AvatarBadge(profile.avatar, size = 46.dp, selected = true)
                                        Text("  VS  ", color = theme.onSurfaceFaint, style = MaterialTheme.typography.titleMedium)
                                        AvatarBadge(clientPeer?.avatar ?: "❓", size = 46.dp, selected = true)
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    Text("Connected to ${clientPeer?.name ?: "host"}", color = theme.onSurface, style = MaterialTheme.typography.titleMedium)
                                    Spacer(Modifier.height(6.dp))
                                    Text("Waiting for the host to start…", color = theme.onSurfaceFaint, style = MaterialTheme.typography.bodySmall)
                                    Spacer(Modifier.height(10.dp))
                                    CircularProgressIndicator(color = theme.accent)
                                }
                            }
                        }
                        // Scanning for rooms
                        else -> {
                            SectionLabel("Nearby rooms")
                            // When the list is empty, the placeholder shows and the forEach below
                            // draws nothing. As soon as one room is found, the placeholder is
                            // replaced by room cards.
                            if (rooms.isEmpty()) WaitingPanel("Searching for rooms on your Wi-Fi…", animate, emoji = "📡")
                            // Tapping a card stops discovery and installs a new client session
                            // before connecting. Its status flow then moves the view to
                            // "Connecting…" and later to the connected panel.
                            rooms.forEach { room ->
                                PanelCard(Modifier.fillMaxWidth().padding(bottom = 10.dp), onClick = {
                                    container.nsd.stopDiscovery()
                                    val session = LanClientSession(profile.name, profile.avatar)
                                    clientSession = session
                                    session.connect(room)
                                }) {
                                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                        AvatarBadge(room.avatar, size = 42.dp, selected = true)
                                        Spacer(Modifier.width(12.dp))
                                        Column(Modifier.weight(1f)) {
                                            Text(room.hostName, color = theme.onSurface, style = MaterialTheme.typography.titleMedium)
                                            Text(room.variant.title, color = theme.onSurfaceFaint, style = MaterialTheme.typography.bodySmall)
                                        }
                                        Text("Join ›", color = theme.accent, style = MaterialTheme.typography.labelLarge)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // ---- Host view ----
                    PanelCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // "Your room" only shows during the brief moment before the tab effect
                            // has created the host session.
                            Text(hostSession?.roomName ?: "Your room", style = MaterialTheme.typography.titleLarge, color = theme.onSurface, textAlign = TextAlign.Center)
                            Text(variant.title, style = MaterialTheme.typography.bodySmall, color = theme.onSurfaceFaint)
                            Spacer(Modifier.height(16.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    AvatarBadge(profile.avatar, size = 52.dp, selected = true)
                                    Spacer(Modifier.height(4.dp))
                                    Text(profile.name, style = MaterialTheme.typography.labelMedium, color = theme.onSurface)
                                }
                                Text("  VS  ", color = theme.onSurfaceFaint, style = MaterialTheme.typography.titleLarge)
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // The badge shows "❓" and is drawn unselected until a client
                                    // joins. It then switches to the peer's avatar.
                                    AvatarBadge(hostPeer?.avatar ?: "❓", size = 52.dp, selected = hostPeer != null)
                                    Spacer(Modifier.height(4.dp))
                                    Text(hostPeer?.name ?: "Waiting…", style = MaterialTheme.typography.labelMedium, color = if (hostPeer != null) theme.onSurface else theme.onSurfaceFaint)
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            // The spinner and the visibility hint only show while no peer has
                            // joined. Once someone joins they disappear and the START MATCH button
                            // becomes enabled.
                            if (hostPeer == null) {
                                CircularProgressIndicator(color = theme.accent)
                                Spacer(Modifier.height(8.dp))
                                Text("Your room is visible to players nearby.", style = MaterialTheme.typography.bodySmall, color = theme.onSurfaceFaint)
                            }
                        }
                    }
                    // The button is enabled only once hostPeer is non-null. Even so, its click
                    // handler rereads sess.peer.value and returns early if the peer has gone,
                    // without setting handedOff or starting the game. If both are present, playerO
                    // takes the joined peer's name and avatar with clientMark, and primaryMark is
                    // hostMark.
                    Spacer(Modifier.height(18.dp))
                    // The host is always playerX and plays hostMark. handedOff is set before
                    // startGame and navigation so the dispose that follows leaves the session
                    // running.
                    NeonButton(text = "START MATCH", onClick = {
                        val sess = hostSession ?: return@NeonButton
                        val peerNow = sess.peer.value ?: return@NeonButton
                        handedOff = true
                        sess.startGame()
                        onMatched(
                            MatchConfig(
                                variant = variant, mode = GameMode.LAN,
                                playerX = PlayerInfo(profile.name, profile.avatar, sess.hostMark, isHuman = true),
                                playerO = PlayerInfo(peerNow.name, peerNow.avatar, sess.clientMark, isHuman = false),
                                primaryMark = sess.hostMark,
                            ),
                            NetRole.Host(sess),
                        )
                    }, enabled = hostPeer != null, modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        // Tapping to dismiss clears notice. A later failure or discovery error sets new text and
        // shows the overlay again.
        Box(Modifier.align(Alignment.BottomCenter)) { NoticeOverlay(notice) { notice = null } }
    }
}

/**
 * A centered card with a pulsing emoji bubble above a message. The join view uses it for the
 * "connecting" and "searching" states.
 */
@Composable
private fun WaitingPanel(message: String, animate: Boolean = true, emoji: String = "📡") {
    val theme = LocalGameTheme.current
    PanelCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The animate flag is passed straight through, so the reduced-motion setting from the
            // profile reaches the pulse.
            SearchingPulse(animate = animate) {
                IconBubble(emoji, size = 56.dp)
            }
            Text(message, style = MaterialTheme.typography.bodyMedium, color = theme.onSurfaceFaint, textAlign = TextAlign.Center)
        }
    }
}
