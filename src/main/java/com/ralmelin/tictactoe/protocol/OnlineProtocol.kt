/*
 * Converts between typed online-play messages and JSON text: encode maps each Msg subtype to one
 * object whose "t" field names the type, and decode reads "t" back to pick the subtype, filling
 * defaults for optional fields. Enums travel as their name strings, and the game state is nested
 * under "g" through GameStateCodec. The constants hold shared limits for room codes, timers, names
 * and frames, and sanitizeName cleans player names.
 */
package com.ralmelin.tictactoe.protocol

import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.protocol.OnlineProtocol.Msg.*
import org.json.JSONObject

/**
 * Versioned wire protocol for online play.
 *
 * Every message is a single JSON text frame with a short "t" type discriminator.
 */
object OnlineProtocol {

    /**
     * Sent in Hello and Welcome; decode falls back to this value when a frame has no "v" field.
     */
    const val PROTOCOL_VERSION = 1

    val TIMER_CHOICES = listOf(0, 15, 30, 60)
    const val QUICK_MATCH_TIMER = 30

    // Room codes: no ambiguous chars (0/O, 1/I/L), 5 chars = ~28M combinations.
    const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    const val CODE_LENGTH = 5

    const val MAX_NAME_LENGTH = 16
    const val MAX_FRAME_BYTES = 4096

    /**
     * Sealed, so the when in encode must cover every subtype; decode has no such check, so a new
     * subtype also needs its own "t" case there or its frames decode to null.
     */
    sealed interface Msg {

        // ---- Client -> Server ----
        data class Hello(val name: String, val avatar: String, val deviceId: String, val version: Int) : Msg
        data class Quick(val variant: Variant) : Msg
        data class Create(val variant: Variant, val timerSecs: Int) : Msg
        data class Join(val code: String) : Msg
        data object Cancel : Msg
        data class Intent(val cell: Int) : Msg
        data object Rematch : Msg
        data object Leave : Msg
        /**
         * Like Hello, decode defaults a missing "dev" to an empty string, but a frame without
         * "token" cannot be decoded.
         */
        data class Resume(val deviceId: String, val roomToken: String) : Msg

        // ---- Server -> Client ----
        data class Welcome(val version: Int) : Msg
        data class Queued(val variant: Variant) : Msg
        data class RoomCreated(val code: String, val variant: Variant, val timerSecs: Int) : Msg
        /**
         * Decode requires token, mark and variant; timer, oppName, oppAvatar and resumed fall back
         * to 0, "Opponent", Avatars.DEFAULT and false.
         */
        data class Start(
            val roomToken: String, val yourMark: Mark, val variant: Variant, val timerSecs: Int,
            val oppName: String, val oppAvatar: String, val resumed: Boolean
        ) : Msg
        /** remainMs is null when the frame carries no "remain" field. */
        data class State(val state: GameState, val remainMs: Long?) : Msg
        data class OppConnection(val online: Boolean) : Msg
        data object OppLeft : Msg
        data object RematchRequested : Msg
        data class Info(val text: String) : Msg
        /**
         * Decode fills a missing code with "unknown" and a missing text with an empty string.
         */
        data class Error(val code: String, val text: String) : Msg

        data object Ping : Msg
        data object Pong : Msg
    }

    // ---- Codec ----

    fun encode(msg: Msg): String = when (msg) {
        is Hello -> obj("hello") { put("name", msg.name); put("avatar", msg.avatar); put("dev", msg.deviceId); put("v", msg.version) }
        is Quick -> obj("quick") { put("variant", msg.variant.name) }
        is Create -> obj("create") { put("variant", msg.variant.name); put("timer", msg.timerSecs) }
        is Join -> obj("join") { put("code", msg.code) }
        Cancel -> obj("cancel") {}
        is Intent -> obj("intent") { put("cell", msg.cell) }
        Rematch -> obj("rematch") {}
        Leave -> obj("leave") {}
        is Resume -> obj("resume") { put("dev", msg.deviceId); put("token", msg.roomToken) }
        is Welcome -> obj("welcome") { put("v", msg.version) }
        is Queued -> obj("queued") { put("variant", msg.variant.name) }
        is RoomCreated -> obj("room") { put("code", msg.code); put("variant", msg.variant.name); put("timer", msg.timerSecs) }
        is Start -> obj("start") {
            // Mark and Variant are written by enum name and read back with valueOf, so renaming an
            // enum constant makes frames with the old name decode to null.
            put("token", msg.roomToken); put("mark", msg.yourMark.name); put("variant", msg.variant.name)
            put("timer", msg.timerSecs); put("oppName", msg.oppName); put("oppAvatar", msg.oppAvatar)
            put("resumed", msg.resumed)
        }
        is State -> obj("state") {
            put("g", GameStateCodec.encode(msg.state))
            // The key is left out when remainMs is null, and decode maps an absent "remain" back
            // to null, so the value round-trips.
            msg.remainMs?.let { put("remain", it) }
        }
        is OppConnection -> obj("oppConn") { put("online", msg.online) }
        OppLeft -> obj("oppLeft") {}
        RematchRequested -> obj("rematchReq") {}
        is Info -> obj("info") { put("text", msg.text) }
        is Error -> obj("err") { put("code", msg.code); put("text", msg.text) }
        Ping -> obj("ping") {}
        Pong -> obj("pong") {}
    }.toString()

    /** Returns null for malformed or unknown frames. */
    fun decode(raw: String): Msg? = runCatching {
        // Non-JSON input, a missing required field or an unknown enum name throws here or below,
        // and runCatching turns each into null.
        val j = JSONObject(raw)
        // These strings must match the ones encode writes, such as "room" and "err" rather than
        // the class names; any other value reaches else and gives null.
        when (j.getString("t")) {
            "hello" -> Hello(
                name = j.optString("name", "Player"),
                avatar = j.optString("avatar", Avatars.DEFAULT),
                deviceId = j.optString("dev", ""),
                version = j.optInt("v", PROTOCOL_VERSION)
            )
            "quick" -> Quick(Variant.valueOf(j.getString("variant")))
            "create" -> Create(Variant.valueOf(j.getString("variant")), j.optInt("timer", 0))
            "join" -> Join(j.getString("code"))
            "cancel" -> Cancel
            "intent" -> Intent(j.getInt("cell"))
            "rematch" -> Rematch
            "leave" -> Leave
            "resume" -> Resume(j.optString("dev", ""), j.getString("token"))
            "welcome" -> Welcome(j.optInt("v", PROTOCOL_VERSION))
            "queued" -> Queued(Variant.valueOf(j.getString("variant")))
            "room" -> RoomCreated(j.getString("code"), Variant.valueOf(j.getString("variant")), j.optInt("timer", 0))
            "start" -> Start(
                roomToken = j.getString("token"),
                yourMark = Mark.valueOf(j.getString("mark")),
                variant = Variant.valueOf(j.getString("variant")),
                timerSecs = j.optInt("timer", 0),
                oppName = j.optString("oppName", "Opponent"),
                oppAvatar = j.optString("oppAvatar", Avatars.DEFAULT),
                resumed = j.optBoolean("resumed", false)
            )
            "state" -> State(
                state = GameStateCodec.decode(j.getJSONObject("g")),
                remainMs = if (j.has("remain")) j.getLong("remain") else null
            )
            "oppConn" -> OppConnection(j.optBoolean("online", false))
            "oppLeft" -> OppLeft
            "rematchReq" -> RematchRequested
            "info" -> Info(j.optString("text", ""))
            "err" -> Error(j.optString("code", "unknown"), j.optString("text", ""))
            "ping" -> Ping
            "pong" -> Pong
            else -> null
        }
    }.getOrNull()

    /** Strip control chars, trim and cap length; fall back to a default for blanks. */
    fun sanitizeName(raw: String): String {
        val cleaned = raw.filter { it.code in 0x20..0x7E || it.code > 0x9F }
            .trim().take(MAX_NAME_LENGTH).dropLastWhile { it.isHighSurrogate() }
        // take counts UTF-16 units, so a cut at 16 can split a surrogate pair; dropLastWhile
        // removes the lone high surrogate first, and an empty or all-space result becomes
        // "Player".
        return cleaned.ifBlank { "Player" }
    }

    /**
     * Writes "t" first and then runs the caller's block to add fields; an empty block yields a
     * frame that holds only the type.
     */
    private inline fun obj(type: String, fill: JSONObject.() -> Unit): JSONObject =
        JSONObject().also { it.put("t", type) }.apply(fill)
}
