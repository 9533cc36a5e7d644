/*
 * Drives online play through MainActivity against a second OnlineSession, with both sides on a
 * RelayStandIn whose URL reaches the app through the tictactoe.relay system property set in up.
 * Every test gets a fresh relay, and down stops the extra sessions, closes the relay and clears
 * the property, so no test sees another's server. The test's own sessions are advanced by until,
 * which idles the main looper, while the app's screens are checked with waitText and waitCell.
 * Board cells are addressed by index 0 to 8, turned into "Row r column c" descriptions.
 */
package com.ralmelin.tictactoe.net

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ralmelin.tictactoe.MainActivity
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.protocol.OnlineProtocol
import com.ralmelin.tictactoe.stubs.RelayStandIn
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Online match: the app against a second OnlineSession, both on the relay stand-in at 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OnlineMatchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var relay: RelayStandIn
    /**
     * Every OnlineSession made in a test goes here, so down can stop it even when the test fails
     * midway.
     */
    private val others = mutableListOf<OnlineSession>()

    @Before fun up() { relay = RelayStandIn(); System.setProperty("tictactoe.relay", relay.url) }
    @After fun down() { others.forEach { it.stop() }; relay.close(); System.clearProperty("tictactoe.relay") }

    // The second session's flows move on the main looper: run it without moving the clock, so
    // timed steps (the reconnect loop's) happen only where the test advances it.
    private fun until(ok: () -> Boolean) {
        // The deadline is 30 s in nanoseconds; check throws once it has passed, failing the test
        // instead of hanging it.
        val end = System.nanoTime() + 30_000_000_000
        while (!ok()) { check(System.nanoTime() < end); Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }
    /**
     * Substring matching lets a phrase inside a longer label, such as a name inside a status line,
     * count as shown.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun waitCell(desc: String) =
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithContentDescription(desc).assertExists() }.isSuccess }
    private fun tap(text: String) {
        waitText(text)
        rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
    /**
     * i / 3 gives the row and i % 3 the column, both made one-based: index 5 becomes "Row 2 column
     * 3, empty", and only an empty cell matches.
     */
    private fun cell(i: Int) = rule.onNodeWithContentDescription("Row ${i / 3 + 1} column ${i % 3 + 1}, empty").performClick()

    /**
     * Home's PLAY, then Online, then the hub's PLAY into the lobby.
     */
    private fun openLobby() { tap("PLAY"); tap("Online"); tap("PLAY") }

    /** A second device: a plain OnlineSession, connected and in the lobby. */
    private fun rival() = OnlineSession("Rival", "🐼", "dev-rival").also {
        others += it; it.connect()
        until { it.status.value == OnlineStatus.LOBBY }
    }

    @Test
    fun playFailsWhileTheRelayIsDownAndTryAgainConnectsOnceItIsUp() {
        // The port is saved before the relay is closed, so a new relay can come up on the address
        // the app was already given.
        val port = URI(relay.url).port
        relay.close()
        openLobby()
        waitText("Can't reach the server.")
        relay = RelayStandIn(port)
        tap("TRY AGAIN")
        // The lobby's four actions show only after a connection to the relay has succeeded.
        listOf("Quick Match", "Create room", "Join code", "FIND MATCH").forEach { waitText(it) }
    }

    @Test
    fun quickMatchPairsTwoSessionsPlaysRematchesAndShowsTheOpponentLeaving() {
        openLobby()
        tap("FIND MATCH")
        waitText("Looking for an opponent…")
        val rival = rival()
        val rivalEvents = mutableListOf<LanEvent>()
        // Collects the rival's events on Main, which moves forward whenever until idles the
        // looper.
        CoroutineScope(Dispatchers.Main).launch { rival.events.collect { rivalEvents += it } }
        rival.quickMatch(Variant.CLASSIC)
        waitText("⏱ 30s")
        waitText("Rival")
        // The app, which queued first, plays X here.
        assertEquals(Mark.O, rival.myMark)

        // X takes 0, 1 and 2 while O answers at 4 and 5, so the app's third tap completes the top
        // row.
        for ((mine, theirs) in listOf(0 to 4, 1 to 5)) {
            cell(mine)
            until { rival.state.value?.cells?.get(mine) == Mark.X }
            rival.playCell(theirs)
            waitCell("Row ${theirs / 3 + 1} column ${theirs % 3 + 1}, O")
        }
        cell(2)
        until { rival.state.value!!.winner == Mark.X }

        tap("REMATCH")
        // The rival agrees only after it has seen the app's request, and the new board then opens
        // empty.
        until { LanEvent.RematchRequested in rivalEvents }
        rival.rematch()
        waitCell("Row 1 column 1, empty")
        waitText("Your turn")

        rival.leaveMatch()
        waitText("Opponent left")
        waitText("The other player left the match or lost their connection.")
    }

    @Test
    fun createRoomShowsAndCopiesTheCodeStartsOnJoinAndWaitsAfterTheJoinerLeaves() {
        openLobby()
        tap("Create room")
        tap("15s")
        tap("CREATE ROOM")
        waitText("ROOM CODE")
        tap("📋 Copy code")
        waitText("Code copied!")
        // The code is read back from the clipboard and must match both the protocol's length and
        // the code on screen.
        val code = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(OnlineProtocol.CODE_LENGTH, code.length)
        rule.onNodeWithText(code).assertExists()

        val rival = rival()
        // Joining with the lowercased code still succeeds.
        rival.joinRoom(code.lowercase())
        waitText("⏱ 15s")
        waitText("Your turn")
        cell(4)
        until { rival.state.value?.cells?.get(4) == Mark.X }

        rival.leaveMatch()
        waitText("Your opponent left")
        waitText("share the code to invite the next player")
        rule.onNodeWithText(code).assertExists()

        // The next player joining the same room starts a new match, with no opponent-left dialog.
        val next = OnlineSession("Bea", "🐸", "dev-bea").also { others += it; it.connect() }
        until { next.status.value == OnlineStatus.LOBBY }
        next.joinRoom(code)
        waitText("Bea")
        rule.waitForIdle()
        assertFalse(shown("Opponent left"))

        // Status and result name the player who joined, not the one at hand-off.
        waitCell("Row 2 column 2, empty")
        // The wait on an empty centre confirms the new match's board before the app opens at 3;
        // Bea then takes 0, 1 and 2 against 4 and 8.
        cell(3); until { next.state.value?.cells?.get(3) == Mark.X }
        waitText("Waiting for Bea…")
        for ((theirs, mine) in listOf(0 to 4, 1 to 8)) {
            next.playCell(theirs); waitCell("Row ${theirs / 3 + 1} column ${theirs % 3 + 1}, O")
            cell(mine); until { next.state.value?.cells?.get(mine) == Mark.X }
        }
        next.playCell(2)
        waitText("BEA WINS!")
    }

    @Test
    fun joinRoomNeedsFiveCharactersShowsTheRelayErrorThenJoinsAndResumesAfterTheRivalDrops() {
        val rival = rival()
        rival.createRoom(Variant.CLASSIC, 0)
        until { rival.roomCode.value != null }
        openLobby()
        tap("Join code")
        val field = rule.onNode(hasSetTextAction())
        rule.onNodeWithText("JOIN ROOM").assertIsNotEnabled()
        // Five characters that include the digit 1 leave the button disabled, while five letters
        // enable it.
        field.performTextReplacement("ab1cd")
        rule.onNodeWithText("JOIN ROOM").assertIsNotEnabled()
        field.performTextReplacement("zzzzz")
        rule.onNodeWithText("JOIN ROOM").assertIsEnabled()
        tap("JOIN ROOM")
        // The relay's error echoes the code in capitals.
        waitText("No room with code ZZZZZ.")

        field.performTextReplacement(rival.roomCode.value!!)
        tap("JOIN ROOM")
        waitText("Waiting for Rival…")
        rival.playCell(4)
        waitCell("Row 2 column 2, X")

        // The rival's socket drops: the app shows it, the rival reconnects after 5 s and resumes.
        val ws = OnlineSession::class.java.getDeclaredField("ws").apply { isAccessible = true }
        (ws.get(rival) as WebSocket).cancel()
        waitText("Opponent reconnecting…")
        until { rival.status.value == OnlineStatus.RECONNECTING }
        // The reconnect loop's timer runs on the paused clock, so the test moves it 5 s to let the
        // retry fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        until { rival.status.value == OnlineStatus.IN_GAME }
        waitText("Your turn")
        // The app joined and so plays O; its tap on cell 0 must reach the rival.
        cell(0)
        until { rival.state.value!!.cells[0] == Mark.O }
    }
}
