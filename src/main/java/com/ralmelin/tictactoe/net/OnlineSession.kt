/*
 * Runs one online match against a relay server over an OkHttp WebSocket and publishes the results
 * as flows for the UI to collect. User intents become outgoing messages through send(). Incoming
 * frames are decoded on OkHttp's thread and then handled by onMsg on the main-dispatcher scope, so
 * the status, state, peer, timer and room flows change on that one thread. Whenever the socket
 * fails or closes, onSocketDown decides whether to give up or to start a timed reconnect loop,
 * which resends Hello plus Resume with the stored roomToken. Call connect() first; after stop() no
 * method opens a new socket.
 */
package com.ralmelin.tictactoe.net

import android.os.SystemClock
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.engine.TicTacToeEngine
import com.ralmelin.tictactoe.protocol.OnlineProtocol
import com.ralmelin.tictactoe.protocol.OnlineProtocol.Msg
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Online multiplayer session. Holds the WebSocket to the relay server and exposes
 * it as StateFlows. This class only carries intents up and renders the state the
 * server sends back; a GameState from the socket is taken as is.
 */
class OnlineSession(
    private val myName: String,
    private val myAvatar: String,
    private val deviceId: String,
    private val serverUrl: String = System.getProperty("tictactoe.relay") ?: "wss://play.tictactoe.example/play",
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope, and
     * immediate dispatch runs each handler at once when it is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val http = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .build()
    private var ws: WebSocket? = null
    private var reconnectJob: Job? = null
    /**
     * Set only by Start and cleared by RoomCreated, OppLeft and the "gone" error. A non-null token
     * makes a dropped socket count as an interrupted match and is sent in Resume.
     */
    private var roomToken: String? = null
    /**
     * One-way flag: once set, no socket is opened and socket-down handling stops.
     */
    private val stopped = AtomicBoolean(false)

    val status = MutableStateFlow(OnlineStatus.CONNECTING)
    val state = MutableStateFlow<GameState?>(null)
    val peer = MutableStateFlow<PeerInfo?>(null)
    val events = MutableSharedFlow<LanEvent>(extraBufferCapacity = 16)
    var myMark: Mark = Mark.O
        private set
    var variant: Variant = Variant.CLASSIC
        private set

    val roomCode = MutableStateFlow<String?>(null)
    val oppOnline = MutableStateFlow(true)
    val deadlineAt = MutableStateFlow<Long?>(null)     // elapsedRealtime deadline, null = no running timer
    var timerSecs: Int = 0
        private set
    val notice = MutableSharedFlow<String>(extraBufferCapacity = 8)

    fun connect() = openSocket(resume = false)

    /**
     * Every call replaces ws, so any later send or close goes to the newest socket only.
     */
    private fun openSocket(resume: Boolean) {
        if (stopped.get()) return
        val req = Request.Builder().url(serverUrl).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Sent on this socket: onOpen can run before newWebSocket returns and sets ws.
                send(Msg.Hello(myName, myAvatar, deviceId, OnlineProtocol.PROTOCOL_VERSION), webSocket)
                // Resume always follows Hello on the same socket, so the server sees identity
                // before the room token.
                if (resume) roomToken?.let { send(Msg.Resume(deviceId, it), webSocket) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode are dropped.
                val m = OnlineProtocol.decode(text) ?: return
                scope.launch { onMsg(m) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                scope.launch { onSocketDown() }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                scope.launch { onSocketDown() }
            }
        })
    }

    fun stop() {
        // compareAndSet makes stop() run its teardown only once, even with repeated calls.
        if (!stopped.compareAndSet(false, true)) return
        reconnectJob?.cancel()
        runCatching { ws?.close(1000, "bye") }
        scope.cancel()
    }

    // ---------- intents ----------
    fun quickMatch(variant: Variant) = send(Msg.Quick(variant))
    fun createRoom(variant: Variant, timerSecs: Int) = send(Msg.Create(variant, timerSecs))
    /**
     * Codes are trimmed and upper-cased, so " ab12" is sent as "AB12".
     */
    fun joinRoom(code: String) = send(Msg.Join(code.trim().uppercase()))
    fun cancel() {
        send(Msg.Cancel)
        roomCode.value = null
        // Only the two waiting states fall back to LOBBY; any other status is left unchanged.
        if (status.value == OnlineStatus.QUEUED || status.value == OnlineStatus.ROOM_WAITING) {
            status.value = OnlineStatus.LOBBY
        }
    }

    fun playCell(cell: Int) {
        val s = state.value ?: return
        if (s.turn != myMark || !TicTacToeEngine.isLegal(s, cell)) return   // only send own, legal moves
        send(Msg.Intent(cell))
    }

    fun rematch() = send(Msg.Rematch)
    fun leaveMatch() = send(Msg.Leave)

    // ---------- server -> client ----------
    private suspend fun onMsg(m: Msg) {
        when (m) {
            is Msg.Welcome -> if (status.value == OnlineStatus.CONNECTING) status.value = OnlineStatus.LOBBY
            is Msg.Queued -> status.value = OnlineStatus.QUEUED
            is Msg.RoomCreated -> {
                roomCode.value = m.code; roomToken = null
                deadlineAt.value = null; oppOnline.value = true
                status.value = OnlineStatus.ROOM_WAITING
            }
            is Msg.Start -> {
                // myMark and timerSecs come from the server here, and playCell checks its moves
                // against this mark.
                roomToken = m.roomToken; myMark = m.yourMark; variant = m.variant; timerSecs = m.timerSecs
                peer.value = PeerInfo(m.oppName, m.oppAvatar)
                oppOnline.value = true
                status.value = OnlineStatus.IN_GAME
                // Only a genuine first start counts as "joined"; a resume is a rejoin.
                if (!m.resumed) events.tryEmit(LanEvent.PeerJoined(PeerInfo(m.oppName, m.oppAvatar)))
            }
            is Msg.State -> {
                state.value = m.state
                // Example: remainMs 12000 received when elapsedRealtime is 500000 gives a deadline
                // of 512000. A finished game, or a null remainMs, clears the timer.
                deadlineAt.value = if (m.state.isOver) null
                    else m.remainMs?.let { SystemClock.elapsedRealtime() + it }
            }
            is Msg.OppConnection -> oppOnline.value = m.online
            Msg.OppLeft -> {
                if (status.value == OnlineStatus.IN_GAME || status.value == OnlineStatus.RECONNECTING) {
                    events.tryEmit(LanEvent.PeerLeft)
                }
                roomToken = null; roomCode.value = null
                if (status.value != OnlineStatus.CLOSED) status.value = OnlineStatus.LOBBY
            }
            Msg.RematchRequested -> events.tryEmit(LanEvent.RematchRequested)
            is Msg.Info -> notice.tryEmit(m.text)
            is Msg.Error -> when (m.code) {
                "gone" -> { roomToken = null; events.tryEmit(LanEvent.PeerLeft); status.value = OnlineStatus.LOBBY }
                "full" -> { notice.tryEmit(m.text); status.value = OnlineStatus.FAILED }
                "version" -> { notice.tryEmit(m.text); status.value = OnlineStatus.FAILED }
                else -> notice.tryEmit(m.text)
            }
            Msg.Ping -> send(Msg.Pong)
            else -> {}   // other message types are ignored
        }
    }

    // ---------- connection lifecycle ----------
    private fun onSocketDown() {
        if (stopped.get()) return
        ws = null
        // The socket is worth resuming only during an unfinished game that has a room token.
        val inMatch = status.value == OnlineStatus.IN_GAME &&
            state.value?.isOver == false && roomToken != null
        if (!inMatch && status.value != OnlineStatus.RECONNECTING) {
            // A drop before any Welcome is reported as FAILED, and a drop at any later point as
            // CLOSED.
            status.value = if (status.value == OnlineStatus.CONNECTING) OnlineStatus.FAILED else OnlineStatus.CLOSED
            return
        }
        // A close issued from inside the loop leads back here, and this check stops it from
        // starting a second loop.
        if (reconnectJob?.isActive == true) return
        status.value = OnlineStatus.RECONNECTING
        reconnectJob = scope.launch {
            // Up to nine attempts, each a 5 s wait plus a 2 s grace period, so about 63 s pass
            // before giving up.
            repeat(9) {
                delay(5_000)
                if (stopped.get() || status.value != OnlineStatus.RECONNECTING) return@launch
                openSocket(resume = true)
                delay(2_000)
                // A Start received on the new socket sets IN_GAME, which ends the loop.
                if (status.value == OnlineStatus.IN_GAME) return@launch
                // Closes the attempt that did not reach IN_GAME, so the next iteration opens a new
                // one.
                runCatching { ws?.close(1000, null) }   // hung socket -> loop again
            }
            // All attempts failed and nothing else changed the status, so the match is reported as
            // lost.
            if (status.value == OnlineStatus.RECONNECTING) {
                status.value = OnlineStatus.CLOSED
                events.tryEmit(LanEvent.PeerLeft)
            }
        }
    }

    /**
     * Defaults to the current ws. When no socket is set, the message is dropped without an error.
     */
    private fun send(m: Msg, socket: WebSocket? = ws) {
        socket?.send(OnlineProtocol.encode(m))
    }
}
