package com.ralmelin.tictactoe.net

import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.protocol.GameStateCodec
import org.json.JSONObject

/**
 * LAN wire protocol: each message is one JSON object whose "t" field names
 * the message type.
 */
object LanProtocol {

    /** Service type used for network service discovery. */
    const val SERVICE_TYPE = "_indictictactoe._tcp."

    /** Wire protocol version. */
    const val PROTOCOL_VERSION = 1

    sealed interface Msg {
        /** Greeting with the player's name, avatar and protocol version. */
        data class Hello(val name: String, val avatar: String, val version: Int) : Msg

        /** Reply with the host's name and avatar, the variant and the client's mark. */
        data class Welcome(
            val name: String,
            val avatar: String,
            val variant: Variant,
            val clientMark: Mark,
        ) : Msg

        /** Full game state. */
        data class State(val state: GameState) : Msg

        /** Move request for a board cell. */
        data class Intent(val cell: Int) : Msg

        /** Request for a new game. */
        data object Rematch : Msg
        data object Ping : Msg
        data object Pong : Msg
        data object Bye : Msg
    }

    /**
     * The when is exhaustive over the sealed Msg, so a new message type won't compile until it
     * gets an encoding here. Compact toString() output has no raw newlines, so each message fits
     * on one line.
     */
    fun encode(msg: Msg): String = when (msg) {
        is Msg.Hello -> obj("hello") {
            put("name", msg.name); put("avatar", msg.avatar); put("v", msg.version)
        }
        is Msg.Welcome -> obj("welcome") {
            put("name", msg.name); put("avatar", msg.avatar)
            // Enums travel by constant name and decode with valueOf, so renaming a Variant or Mark
            // constant breaks peers; an unknown name makes decode return null.
            put("variant", msg.variant.name); put("mark", msg.clientMark.name)
        }
        is Msg.State -> obj("state") { put("g", GameStateCodec.encode(msg.state)) }
        is Msg.Intent -> obj("intent") { put("cell", msg.cell) }
        Msg.Rematch -> obj("rematch") {}
        Msg.Ping -> obj("ping") {}
        Msg.Pong -> obj("pong") {}
        Msg.Bye -> obj("bye") {}
    }.toString()

    /** Null on malformed/unknown input. */
    fun decode(line: String): Msg? = runCatching {
        // Any parse error or missing required field (t, variant, mark, g, cell) throws, and
        // runCatching turns it into null.
        val o = JSONObject(line)
        when (o.getString("t")) {
            "hello" -> Msg.Hello(
                name = o.optString("name", "Player"),
                avatar = o.optString("avatar", Avatars.DEFAULT),
                version = o.optInt("v", PROTOCOL_VERSION),
            )
            "welcome" -> Msg.Welcome(
                name = o.optString("name", "Host"),
                avatar = o.optString("avatar", Avatars.DEFAULT),
                variant = Variant.valueOf(o.getString("variant")),
                clientMark = Mark.valueOf(o.getString("mark")),
            )
            "state" -> Msg.State(GameStateCodec.decode(o.getJSONObject("g")))
            "intent" -> Msg.Intent(o.getInt("cell"))
            "rematch" -> Msg.Rematch
            "ping" -> Msg.Ping
            "pong" -> Msg.Pong
            "bye" -> Msg.Bye
            else -> null
        }
    }.getOrNull()

    /**
     * "t" is written before fill runs, so a fill that puts "t" would replace the type.
     */
    private fun obj(type: String, fill: JSONObject.() -> Unit): JSONObject =
        JSONObject().apply { put("t", type); fill() }
}
