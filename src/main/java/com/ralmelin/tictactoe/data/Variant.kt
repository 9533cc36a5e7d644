/*
 * Game rule variants, each with a display title and a one-line tagline.
 */
package com.ralmelin.tictactoe.data

enum class Variant(val title: String, val tagline: String) {
    CLASSIC("Classic", "Three in a row wins. Full board is a draw."),
    INFINITY("Infinity", "Only your 3 newest marks stay — the oldest vanishes. No draws!");
}
