package com.ralmelin.tictactoe.net

import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.engine.TicTacToeEngine
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Host side: registers an NSD service, accepts a single peer, owns the authoritative
 * game state, and decides who opens on each game. The host is always [Mark.X].
 *
 * Socket work happens on IO.
 */
class LanHostSession(
    private val nsd: NsdHelper,
    private val hostName: String,
    private val hostAvatar: String,
    val variant: Variant,
) {
    /** The name advertised on the network. */
    val roomName: String get() = "$hostName's room"

    val hostMark: Mark = Mark.X
    val clientMark: Mark = Mark.O

    val state = MutableStateFlow<GameState?>(null)
    val peer = MutableStateFlow<PeerInfo?>(null)
    val events = MutableSharedFlow<LanEvent>(extraBufferCapacity = 16)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val stopped = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var connection: LanConnection? = null
    private var lastPeer: PeerInfo? = null

    fun start() {
        scope.launch(Dispatchers.IO) {
            try {
                // Port 0 lets the system pick a free port, which is then advertised through NSD.
                val ss = ServerSocket(0)
                serverSocket = ss

                nsd.register(
                    serviceName = roomName,
                    port = ss.localPort,
                    hostName = hostName,
                    avatar = hostAvatar,
                    variant = variant,
                    onRegistered = {},
                    onError = { events.tryEmit(LanEvent.Error(it)) },
                )

                while (!stopped.get()) {
                    val socket = ss.accept()
                    // Only one peer at a time. Extra sockets are closed while a peer or connection
                    // is present.
                    if (peer.value == null && connection == null) {
                        socket.tcpNoDelay = true
                        var conn: LanConnection? = null
                        // The variable is declared first so the onClosed callback can refer to
                        // this exact connection, letting onPeerDropped ignore closes from a
                        // replaced one.
                        conn = LanConnection(socket, scope, ::onMessage, onClosed = {
                            conn?.let { onPeerDropped(it) }
                        })
                        connection = conn
                        conn.start()
                    } else {
                        runCatching { socket.close() } // single peer only
                    }
                }
            } catch (e: Exception) {
                // Closing the server socket in stop makes accept throw. The stopped flag keeps
                // that expected failure from being reported as an error.
                if (!stopped.get()) events.tryEmit(LanEvent.Error("The room closed unexpectedly."))
            }
        }
    }

    private fun onMessage(msg: LanProtocol.Msg) {
        when (msg) {
            is LanProtocol.Msg.Hello -> {
                val incoming = PeerInfo(msg.name, msg.avatar)
                // Compared before lastPeer is overwritten. A Hello matching the previous peer
                // counts as a reconnect.
                val isKnownPeer = incoming == lastPeer
                peer.value = incoming
                lastPeer = incoming
                // Answer the guest's Hello with the host's details.
                connection?.send(LanProtocol.Msg.Welcome(hostName, hostAvatar, variant, clientMark))
                events.tryEmit(LanEvent.PeerJoined(incoming))
                val current = state.value
                when {
                    current == null -> {}
                    // A finished game, or a different guest, gets a fresh game. The same guest
                    // mid-game only receives the current state again.
                    current.isOver || !isKnownPeer -> startGame()
                    else -> connection?.send(LanProtocol.Msg.State(current)) // reconnect mid-game
                }
            }
            is LanProtocol.Msg.Intent -> {
                val current = state.value ?: return
                // The host is authoritative. Guest intents apply only on the guest's turn and for
                // a legal cell.
                if (current.turn == clientMark && TicTacToeEngine.isLegal(current, msg.cell)) {
                    applyAndBroadcast(TicTacToeEngine.play(current, msg.cell))
                }
            }
            LanProtocol.Msg.Rematch -> {
                events.tryEmit(LanEvent.RematchRequested)
                val current = state.value
                if (current != null && current.isOver) startGame()
            }
            LanProtocol.Msg.Bye -> {
                // Treat an explicit Bye the same as the channel closing.
                connection?.let { onPeerDropped(it) }
            }
            else -> { /* other message types are ignored by the host */ }
        }
    }

    /** Starts a fresh game — coin-flip for who opens. */
    fun startGame() {
        val opener = if (Random.nextBoolean()) Mark.X else Mark.O
        applyAndBroadcast(TicTacToeEngine.newGame(variant, startingMark = opener))
    }

    /** Host's own move. Ignored when it isn't the host's turn. */
    fun playCell(cell: Int) {
        val current = state.value ?: return
        if (current.turn != hostMark || !TicTacToeEngine.isLegal(current, cell)) return
        applyAndBroadcast(TicTacToeEngine.play(current, cell))
    }

    /** Requested by the local UI; starts a new game once the current one is over. */
    fun rematch() {
        val current = state.value
        if (current != null && current.isOver) startGame()
    }

    private fun applyAndBroadcast(next: GameState) {
        state.value = next
        connection?.send(LanProtocol.Msg.State(next))
    }

    private fun onPeerDropped(which: LanConnection) {
        // A late close from an older connection must not clear a newer peer, so only the current
        // instance is dropped.
        if (connection !== which) return
        connection = null
        if (peer.value != null) {
            peer.value = null
            events.tryEmit(LanEvent.PeerLeft)
        }
    }

    fun stop() {
        // compareAndSet makes stop run its shutdown only once, even if called repeatedly.
        if (!stopped.compareAndSet(false, true)) return
        connection?.send(LanProtocol.Msg.Bye)
        scope.launch(Dispatchers.IO) {
            delay(150) // let the Bye go out before the socket closes
            connection?.close()
            runCatching { serverSocket?.close() }
            nsd.unregister()
            // Cancelled last, because this cleanup runs inside the same scope.
            scope.cancel()
        }
    }
}
