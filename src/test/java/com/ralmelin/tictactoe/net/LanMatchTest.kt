/*
 * Runs two Wi-Fi match flows end to end under Robolectric: first the app hosts a room for a raw
 * socket peer and then for a LanClientSession, and then the app joins a room hosted by a
 * LanHostSession inside the test. Both sides meet on the loopback address. The host's port is read
 * back from the service registered with the shadowed NsdManager. UI steps go through tap, waitText
 * and waitCell, which retry for up to five seconds because network messages land on other threads.
 * Board cells are found by content descriptions of the form "Row r column c, mark".
 */
package com.ralmelin.tictactoe.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.tictactoe.MainActivity
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.net.LanProtocol.Msg
import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wi-Fi match: the app on one side, a peer in the test on the other, over 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LanMatchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The shadow NsdManager records registrations and listeners, so the test can read the
     * advertised service and drive discovery by hand.
     */
    private val nsd = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java))

    private fun tap(text: String) {
        waitText(text)
        // performScrollTo fails on a node outside a scrolling container; that failure is swallowed
        // so the click still happens.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    private fun openLobby() {
        // Home's PLAY, then the mode picker, then the hub's PLAY, which lands in the lobby.
        tap("PLAY"); waitText("Choose your game"); tap("Wi-Fi Match"); tap("PLAY"); waitText("Join a room")
    }

    private fun registered(name: String): NsdServiceInfo {
        val probe = NsdServiceInfo().apply { serviceName = name; serviceType = LanProtocol.SERVICE_TYPE }
        // The lookup key is a probe with the same name and service type the host advertises,
        // polled until the registration has been recorded.
        rule.waitUntil(5_000) { nsd.getRegistrationListener(probe) != null }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(probe))!!
    }

    private fun waitText(text: String) =
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }
    private fun waitCell(desc: String) =
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithContentDescription(desc).assertExists() }.isSuccess }

    @Test
    fun hostRoomPlaysAuthoritativelyRematchesAndWaitsAfterPeerLeaves() {
        openLobby()
        tap("Host a room")
        waitText("Your room is visible to players nearby.")
        rule.onNodeWithText("Player's room").assertExists()
        val info = registered("Player's room")
        // Attributes hold the TXT record values as bytes, decoded here to check the host's default
        // name, avatar and variant.
        assertEquals(listOf("Player", "🦊", "CLASSIC"), listOf("name", "avatar", "variant").map { String(info.attributes[it]!!) })

        // A raw peer speaking LanProtocol, so it can send intents a LanClientSession would filter.
        val sock = Socket(InetAddress.getLoopbackAddress(), info.port).apply { soTimeout = 5_000 }
        val out = sock.getOutputStream().bufferedWriter()
        val inp = sock.getInputStream().bufferedReader()
        fun send(m: Msg) { out.write(LanProtocol.encode(m) + "\n"); out.flush() }
        // Reads lines until one decodes to a message other than Ping; readLine blocks for at most
        // the socket's 5 s timeout.
        fun next(): Msg = generateSequence { inp.readLine() }.mapNotNull(LanProtocol::decode).first { it != Msg.Ping }
        fun state(ok: (GameState) -> Boolean): GameState =
            generateSequence { next() }.filterIsInstance<Msg.State>().map { it.state }.first(ok)
        // The host answers Ping after handling every earlier line, so Pong marks those as judged.
        fun barrier() { send(Msg.Ping); generateSequence { next() }.first { it == Msg.Pong } }

        send(Msg.Hello("Bob", "🐼", LanProtocol.PROTOCOL_VERSION))
        // The joiner is assigned O, leaving X with the host.
        assertEquals(Msg.Welcome("Player", "🦊", Variant.CLASSIC, Mark.O), next())
        waitText("Bob")
        tap("START MATCH")
        // The host's coin flip picks the opener; when it is the peer, it takes a corner first.
        if (state { true }.turn == Mark.O) { send(Msg.Intent(8)); waitCell("Row 3 column 3, O") }
        // Whoever opened, the centre is still empty here, which marks the point from which the
        // moves below are counted.
        waitCell("Row 2 column 2, empty")

        send(Msg.Intent(0)) // out of turn: ignored
        // Without the barrier, cell 0 could still look empty only because the host had not yet
        // read the intent.
        barrier(); rule.waitForIdle()
        rule.onNodeWithContentDescription("Row 1 column 1, empty").assertExists()
        rule.onNodeWithContentDescription("Row 2 column 2, empty").performClick()
        // Waits until the peer's view of the board holds the host's X in the centre.
        state { it.cells[4] == Mark.X }
        send(Msg.Intent(4)) // taken: ignored, so the next intent is still O's
        send(Msg.Intent(2))
        waitCell("Row 1 column 3, O")
        rule.onNodeWithContentDescription("Row 1 column 2, empty").performClick()
        state { it.cells[1] == Mark.X }
        send(Msg.Intent(0))
        waitCell("Row 1 column 1, O")
        // X now holds 1, 4 and 7, the middle column, so the final state names X as winner.
        rule.onNodeWithContentDescription("Row 3 column 2, empty").performClick()
        assertEquals(Mark.X, state { it.isOver }.winner)

        tap("REMATCH")
        // After REMATCH the peer receives a state with every cell empty.
        state { s -> s.cells.all { it == null } }

        send(Msg.Bye); sock.close()
        waitText("The room is still open — waiting for the next player to join.")

        // The next player joins the open room: the panel goes, scores start fresh, and the status
        // and result name the new player.
        val cy = LanClientSession("Cy", "🐸")
        // The room is built by hand with loopback and the same port, so Cy joins without going
        // through discovery.
        cy.connect(DiscoveredRoom("Player's room", "Player", "🦊", Variant.CLASSIC, InetAddress.getLoopbackAddress(), info.port))
        rule.waitUntil(5_000) { cy.state.value != null }
        // Polls until the opponent-left panel has gone.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Your opponent left").assertDoesNotExist() }.isSuccess }
        rule.onNodeWithText("0 : 0").assertExists()
        fun hostPlays(i: Int) {
            rule.onNodeWithContentDescription("Row ${i / 3 + 1} column ${i % 3 + 1}, empty").performClick()
            rule.waitUntil(5_000) { cy.state.value!!.cells[i] == Mark.X }
        }
        // If X moves first, the host plays 3 so that Cy, as O, moves next.
        if (cy.state.value!!.turn == Mark.X) hostPlays(3)
        waitText("Waiting for Cy…")
        // Cy takes 0, 1 and 2 while the host answers at 4 and 8, so Cy completes the top row.
        for ((theirs, mine) in listOf(0 to 4, 1 to 8)) {
            cy.playCell(theirs); waitCell("Row ${theirs / 3 + 1} column ${theirs % 3 + 1}, O")
            hostPlays(mine)
        }
        cy.playCell(2)
        waitText("CY WINS!")

        // Stopping Cy returns the room to its waiting state before the host closes it.
        cy.stop()
        waitText("The room is still open — waiting for the next player to join.")
        tap("Close room")
    }

    @Test
    fun joinFoundRoomConnectsPlaysAndSeesHostLeave() {
        // The host uses the app's own NsdHelper, so the room is registered with the same shadowed
        // NsdManager the lobby watches.
        val host = LanHostSession(NsdHelper(rule.activity.application), "Ada", "🐼", Variant.INFINITY).apply { start() }
        openLobby()
        waitText("Searching for rooms on your Wi-Fi…")
        // Robolectric's ShadowNsdManager finds and resolves nothing by itself: the test hands the
        // host's registered service to the lobby's discovery listener, then to the resolve
        // listener NsdHelper opens for it, with the address a device's resolver would fill in.
        val info = registered("Ada's room")
        nsd.getDiscoveryListeners(LanProtocol.SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
        rule.waitForIdle() // runs the main-thread post that opens the resolve
        info.host = InetAddress.getLoopbackAddress()
        nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(info) }
        waitText("Ada"); rule.onNodeWithText("Infinity").assertExists()

        tap("Ada")
        waitText("Connected to Ada")
        // The app joins with the default profile, so the host sees Player and 🦊.
        rule.waitUntil(5_000) { host.peer.value == PeerInfo("Player", "🦊") }
        host.startGame()
        waitText("Infinity · Wi-Fi Match") // the game runs the host's variant
        // The host is X here; if X opens, it takes the centre so that the app, as O, moves next.
        if (host.state.value!!.turn == Mark.X) { host.playCell(4); waitCell("Row 2 column 2, X") }
        rule.onNodeWithContentDescription("Row 1 column 1, empty").performClick()
        // The app's tap reaches the host as O in cell 0.
        rule.waitUntil(5_000) { host.state.value!!.cells[0] == Mark.O }

        // Stopping the host drops the connection, and the app shows that the opponent has left.
        host.stop()
        waitText("Opponent left")
    }
}
