/*
 * A STAND-IN for the game's relay server, for tests and local runs only; it is not a rebuild of that
 * server. A WebSocket server on 127.0.0.1 (OkHttp's MockWebServer upgrade) that speaks the game's
 * OnlineProtocol frames through the app's own codec and keeps each match's GameState with the
 * app's TicTacToeEngine. It does just what OnlineSession and the online screens expect of it.
 */
package com.ralmelin.tictactoe.stubs

import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.engine.TicTacToeEngine
import com.ralmelin.tictactoe.protocol.OnlineProtocol
import com.ralmelin.tictactoe.protocol.OnlineProtocol.Msg
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RelayStandIn(port: Int = 0) : AutoCloseable {
    private class Player(val ws: WebSocket) {
        var name = "Player"; var avatar = ""; var dev = ""
        var match: Match? = null
    }

    /** seats[0] plays X, seats[1] plays O; a room's creator holds X. */
    private class Match(val variant: Variant, val timerSecs: Int, val code: String?) {
        val token = UUID.randomUUID().toString()
        val seats = arrayOfNulls<Player>(2)
        var state: GameState? = null
        val rematch = mutableSetOf<Int>()
    }

    private val server = MockWebServer()
    private val queue = mutableMapOf<Variant, Player>()
    private val rooms = mutableMapOf<String, Match>()
    private val matches = mutableMapOf<String, Match>()

    /** The address to give the app (`-Dtictactoe.relay=…`). */
    val url: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener())
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        url = "ws://127.0.0.1:${server.port}/play"
    }

    override fun close() = server.shutdown()

    private fun listener() = object : WebSocketListener() {
        private var p: Player? = null
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@RelayStandIn) {
            p = Player(webSocket)
        }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@RelayStandIn) {
            OnlineProtocol.decode(text)?.let { on(p!!, it) } ?: Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@RelayStandIn) { gone(p!!) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@RelayStandIn) { p?.let { gone(it) } ?: Unit }
    }

    private fun Player.send(m: Msg) { ws.send(OnlineProtocol.encode(m)) }
    private fun Match.other(p: Player) = seats[1 - seats.indexOf(p)]

    private fun on(p: Player, m: Msg) {
        when (m) {
            is Msg.Hello ->
                if (m.version != OnlineProtocol.PROTOCOL_VERSION) p.send(Msg.Error("version", "Please update the game to play online."))
                else { p.name = m.name; p.avatar = m.avatar; p.dev = m.deviceId; p.send(Msg.Welcome(OnlineProtocol.PROTOCOL_VERSION)) }
            Msg.Ping -> p.send(Msg.Pong)
            is Msg.Quick -> {
                val waiting = queue.remove(m.variant)
                if (waiting == null || waiting == p) { queue[m.variant] = p; p.send(Msg.Queued(m.variant)) }
                else start(Match(m.variant, OnlineProtocol.QUICK_MATCH_TIMER, null), waiting, p)
            }
            is Msg.Create -> {
                val code = generateSequence { (1..OnlineProtocol.CODE_LENGTH).map { OnlineProtocol.CODE_ALPHABET.random() }.joinToString("") }
                    .first { it !in rooms }
                val room = Match(m.variant, m.timerSecs, code)
                room.seats[0] = p; p.match = room; rooms[code] = room
                p.send(Msg.RoomCreated(code, m.variant, m.timerSecs))
            }
            is Msg.Join -> {
                val room = rooms[m.code]
                when {
                    room == null -> p.send(Msg.Error("nocode", "No room with code ${m.code}."))
                    room.seats[1] != null -> p.send(Msg.Error("full", "That room is full."))
                    else -> start(room, room.seats[0]!!, p)
                }
            }
            Msg.Cancel -> {
                queue.values.remove(p)
                p.match?.takeIf { it.state == null }?.let { rooms.remove(it.code); p.match = null }
            }
            is Msg.Intent -> {
                val match = p.match ?: return
                val s = match.state ?: return
                if (s.turn != Mark.entries[match.seats.indexOf(p)] || !TicTacToeEngine.isLegal(s, m.cell)) return
                match.state = TicTacToeEngine.play(s, m.cell)
                sendState(match, *match.seats)
            }
            Msg.Rematch -> {
                val match = p.match ?: return
                match.rematch += match.seats.indexOf(p)
                if (match.rematch.size < 2) { match.other(p)?.send(Msg.RematchRequested); return }
                match.rematch.clear()
                match.state = TicTacToeEngine.newGame(match.variant)
                sendState(match, *match.seats)
            }
            Msg.Leave -> leave(p)
            is Msg.Resume -> {
                val match = matches[m.roomToken]
                val seat = match?.seats?.indexOfFirst { it?.dev == m.deviceId } ?: -1
                if (match == null || seat < 0) { p.send(Msg.Error("gone", "That match is over.")); return }
                match.seats[seat] = p; p.match = match
                val opp = match.other(p)!!
                p.send(Msg.Start(match.token, Mark.entries[seat], match.variant, match.timerSecs, opp.name, opp.avatar, true))
                sendState(match, p)
                opp.send(Msg.OppConnection(true))
            }
            else -> {}
        }
    }

    private fun start(match: Match, x: Player, o: Player) {
        match.seats[0] = x; match.seats[1] = o
        x.match = match; o.match = match; matches[match.token] = match
        match.state = TicTacToeEngine.newGame(match.variant)
        for ((i, p) in match.seats.withIndex()) {
            val opp = match.other(p!!)!!
            p.send(Msg.Start(match.token, Mark.entries[i], match.variant, match.timerSecs, opp.name, opp.avatar, false))
        }
        sendState(match, x, o)
    }

    private fun sendState(match: Match, vararg to: Player?) {
        val s = match.state!!
        val remain = if (match.timerSecs > 0 && !s.isOver) match.timerSecs * 1000L else null
        to.forEach { it?.send(Msg.State(s, remain)) }
    }

    /** Leave: the other side gets oppLeft; a room's creator gets the room again, any other match ends. */
    private fun leave(p: Player) {
        val match = p.match ?: return
        val opp = match.other(p)
        p.match = null; matches.remove(match.token)
        opp?.send(Msg.OppLeft)
        if (opp != null && match.code != null && opp == match.seats[0]) {
            val room = Match(match.variant, match.timerSecs, match.code)
            room.seats[0] = opp; opp.match = room; rooms[match.code] = room
            opp.send(Msg.RoomCreated(match.code, match.variant, match.timerSecs))
        } else {
            opp?.match = null; match.code?.let { rooms.remove(it) }
        }
    }

    /** A closed socket: out of the queue or a waiting room; mid-match, the seat is kept for a resume. */
    private fun gone(p: Player) {
        queue.values.remove(p)
        val match = p.match?.takeIf { p in it.seats } ?: return
        p.match = null
        val opp = match.other(p)
        if (opp == null) match.code?.let { rooms.remove(it) } else opp.send(Msg.OppConnection(false))
    }
}
