/*
 * Fixed emoji avatar choices for players.
 */
package com.ralmelin.tictactoe.data

object Avatars {
    const val DEFAULT = "🦊"
    const val AI = "🤖"

    /**
     * Both DEFAULT and AI also appear in this list.
     */
    val ALL: List<String> = listOf(
        "🦊", "🐼", "🦁", "🐸", "🦉", "🐙", "🐯", "🦄",
        "🐨", "🐺", "🦋", "🚀", "👾", "🤖", "🎩", "⭐",
        "🔥", "🌙",
    )
}
