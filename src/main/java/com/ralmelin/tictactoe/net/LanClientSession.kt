/*
 * Runs the client side of a LAN game, whose authoritative state lives on the host. connect opens a
 * TCP socket on an IO coroutine, wraps it in a LanConnection and sends Hello. Replies reach
 * onMessage: Welcome sets the mark, variant and peer and marks the session CONNECTED, and State
 * replaces the board. stop sends Bye, then closes the connection and cancels the scope, so it ends
 * the session.
 */
package com.ralmelin.tictactoe.net

import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.engine.TicTacToeEngine
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LanClientSession(private val myName: String, private val myAvatar: String) {

    val status = MutableStateFlow(ClientStatus.CONNECTING)
    val state = MutableStateFlow<GameState?>(null)
    val peer = MutableStateFlow<PeerInfo?>(null)
    /**
     * Non-suspending tryEmit calls succeed until 16 events are buffered for a slow collector; any
     * beyond that are dropped.
     */
    val events = MutableSharedFlow<LanEvent>(extraBufferCapacity = 16)

    /**
     * These defaults hold until Welcome assigns the real mark and variant.
     */
    var myMark: Mark = Mark.O
        private set
    var variant: Variant = Variant.CLASSIC
        private set

    private var connection: LanConnection? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val stopped = AtomicBoolean(false)

    fun connect(room: DiscoveredRoom) {
        scope.launch(Dispatchers.IO) {
            try {
                val socket = Socket().apply {
                    tcpNoDelay = true
                    // The connect timeout is 5 seconds; a timeout or refusal lands in the catch
                    // and sets FAILED.
                    connect(InetSocketAddress(room.address, room.port), 5_000)
                }
                val conn = LanConnection(socket, scope, ::onMessage, ::onDropped)
                connection = conn
                conn.start()
                conn.send(LanProtocol.Msg.Hello(myName, myAvatar, LanProtocol.PROTOCOL_VERSION))
            } catch (e: Exception) {
                status.value = ClientStatus.FAILED
                events.tryEmit(LanEvent.Error("Could not reach ${room.hostName}. Same Wi-Fi?"))
            }
        }
    }

    private fun onMessage(msg: LanProtocol.Msg) {
        when (msg) {
            is LanProtocol.Msg.Welcome -> {
                myMark = msg.clientMark
                variant = msg.variant
                peer.value = PeerInfo(msg.name, msg.avatar)
                status.value = ClientStatus.CONNECTED
                events.tryEmit(LanEvent.PeerJoined(PeerInfo(msg.name, msg.avatar)))
            }
            is LanProtocol.Msg.State -> state.value = msg.state
            is LanProtocol.Msg.Rematch -> events.tryEmit(LanEvent.RematchRequested)
            is LanProtocol.Msg.Bye -> onDropped()
            else -> Unit
        }
    }

    /** Sends a move intent to the host, only when it is my turn and the cell is legal. */
    fun playCell(cell: Int) {
        val s = state.value ?: return
        if (s.turn != myMark) return
        if (!TicTacToeEngine.isLegal(s, cell)) return
        connection?.send(LanProtocol.Msg.Intent(cell))
    }

    fun rematch() {
        connection?.send(LanProtocol.Msg.Rematch)
    }

    private fun onDropped() {
        connection = null
        // Only a drop after Welcome counts as the peer leaving; a drop while still CONNECTING
        // changes nothing and emits no event.
        if (status.value == ClientStatus.CONNECTED) {
            status.value = ClientStatus.CLOSED
            events.tryEmit(LanEvent.PeerLeft)
        }
    }

    fun stop() {
        // compareAndSet makes every stop call after the first a no-op.
        if (!stopped.compareAndSet(false, true)) return
        connection?.send(LanProtocol.Msg.Bye)
        scope.launch(Dispatchers.IO) {
            // The 150 ms pause gives Bye a chance to go out before the socket closes.
            delay(150)
            connection?.close()
            scope.cancel()
        }
    }
}
