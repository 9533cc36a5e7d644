/*
 * Converts a GameState to a flat JSON object and back, with decode reading the keys that encode
 * writes. Cells become one string with one character per cell. Nullable fields are left out when
 * null and restored as null when absent.
 */
package com.ralmelin.tictactoe.protocol

import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.engine.GameState
import org.json.JSONArray
import org.json.JSONObject

/** Compact JSON serialization of a [GameState]. */
object GameStateCodec {

    fun encode(s: GameState): JSONObject = JSONObject().apply {
        put("variant", s.variant.name)
        put("size", s.size)
        put("win", s.winLength)
        // Each cell is one character: the mark's enum name, X or O, or '.' when empty. Decode
        // turns any other character back into null, so "X.O" gives X, null, O.
        put("cells", s.cells.joinToString("") { it?.name ?: "." })
        put("ordX", JSONArray(s.placedOrder[Mark.X] ?: emptyList<Int>()))
        put("ordO", JSONArray(s.placedOrder[Mark.O] ?: emptyList<Int>()))
        put("turn", s.turn.name)
        // Null winner, vanished and placed values are omitted rather than written as null, so
        // decode checks for their keys.
        s.winner?.let { put("winner", it.name) }
        put("winLine", JSONArray(s.winLine))
        put("draw", s.isDraw)
        s.lastVanished?.let { put("vanished", it) }
        s.lastPlaced?.let { put("placed", it) }
        put("moves", s.moveCount)
    }

    fun decode(j: JSONObject): GameState {
        val cellsStr = j.getString("cells")
        val cells: List<Mark?> = cellsStr.map { c ->
            when (c) {
                'X' -> Mark.X
                'O' -> Mark.O
                else -> null
            }
        }
        val placedOrder = mapOf(
            Mark.X to j.getJSONArray("ordX").toIntList(),
            Mark.O to j.getJSONArray("ordO").toIntList()
        )
        return GameState(
            variant = Variant.valueOf(j.getString("variant")),
            size = j.getInt("size"),
            winLength = j.getInt("win"),
            cells = cells,
            placedOrder = placedOrder,
            turn = Mark.valueOf(j.getString("turn")),
            winner = j.optString("winner", "").takeIf { it.isNotEmpty() }?.let { Mark.valueOf(it) },
            winLine = j.optJSONArray("winLine")?.toIntList() ?: emptyList(),
            isDraw = j.optBoolean("draw", false),
            lastVanished = if (j.has("vanished")) j.getInt("vanished") else null,
            lastPlaced = if (j.has("placed")) j.getInt("placed") else null,
            moveCount = j.optInt("moves", 0)
        )
    }

    /**
     * Reads elements by index; a non-integer entry makes getInt throw a JSONException.
     */
    private fun JSONArray.toIntList(): List<Int> =
        List(length()) { getInt(it) }
}
