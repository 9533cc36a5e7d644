/*
 * Match counts and streaks for one variant and mode, stored as six comma-separated numbers.
 */
package com.ralmelin.tictactoe.profile

data class StatLine(
    val played: Int = 0,
    val won: Int = 0,
    val lost: Int = 0,
    val drawn: Int = 0,
    val bestStreak: Int = 0,
    val currentStreak: Int = 0,
) {
    fun encode(): String = "$played,$won,$lost,$drawn,$bestStreak,$currentStreak"

    companion object {
        fun decode(raw: String?): StatLine {
            if (raw == null) return StatLine()
            // Non-numeric fields are dropped, so any bad field leaves fewer than six values and
            // the line resets to zeros.
            val p = raw.split(',').mapNotNull { it.toIntOrNull() }
            if (p.size != 6) return StatLine()
            return StatLine(p[0], p[1], p[2], p[3], p[4], p[5])
        }
    }
}
