package com.ralmelin.tictactoe.themes

import androidx.compose.ui.graphics.Color

/**
 * The built-in board themes. [byId] falls back to [DEFAULT] for an unknown id.
 */
object GameThemes {
    /**
     * Price 0 makes this theme owned without an unlock entry, via isUnlocked.
     */
    val BrandNeon = GameTheme(
        id = "neon", name = "Brand Neon", price = 0, isLight = false,
        bgGradient = listOf(Color(0xFF150A38), Color(0xFF0A0520)),
        accent = Color(0xFF1B1040), accentDeep = Color(0xFF261754),
        goldLight = Color(0xFFF2EDFF), goldDark = Color(0xFF9D8FCB),
        lose = Color(0xFF7A23EC), inkOnDeep = Color.White,
        boardStyle = BoardStyle.LINES, lineColor = Color(0xFF4A3585),
        cellFill = Color(0xFF1B1040), displaysOnBg = true,
        winGradient = listOf(Color(0xFFFF2EC6), Color(0xFFB41FD8)),
        loseGradient = listOf(Color(0xFF22D3EE), Color(0xFF7A23EC)),
        shadowIntensity = 1.0f)

    val DarkMinimal = GameTheme(
        id = "minimal", name = "Dark Minimal", price = 0, isLight = false,
        bgGradient = listOf(Color(0xFF17171C), Color(0xFF0F0F13)),
        accent = Color(0xFF202027), accentDeep = Color(0xFF2A2A33),
        goldLight = Color(0xFFEDEDF2), goldDark = Color(0xFF8D8D99),
        lose = Color(0xFFB9B9C7), inkOnDeep = Color(0xFF17171C),
        boardStyle = BoardStyle.LINES, lineColor = Color(0xFF3A3A44),
        cellFill = Color(0xFF202027), displaysOnBg = false,
        winGradient = listOf(Color(0xFFF2F2F7), Color(0xFFCECEDD)),
        loseGradient = listOf(Color(0xFF9F9FB3), Color(0xFF7C7C90)),
        shadowIntensity = 0.85f)

    val PaperPencil = GameTheme(
        id = "paper", name = "Paper & Pencil", price = 0, isLight = true,
        bgGradient = listOf(Color(0xFFF8F3E7), Color(0xFFEFE6D2)),
        accent = Color(0xFFFFFCF3), accentDeep = Color(0xFFFFFFFF),
        goldLight = Color(0xFF3A3630), goldDark = Color(0xFF8C8577),
        lose = Color(0xFFB3402A), inkOnDeep = Color.White,
        boardStyle = BoardStyle.LINES, lineColor = Color(0xFF6B6357),
        cellFill = Color(0xFFFFFCF3), displaysOnBg = false,
        winGradient = listOf(Color(0xFF43413C), Color(0xFF2C2A26)),
        loseGradient = listOf(Color(0xFFC24B33), Color(0xFF9C321F)),
        shadowIntensity = 1.1f)

    /**
     * A priced theme counts as owned only once its exact id is in the unlocked set.
     */
    val Wood = GameTheme(
        id = "wood", name = "Wood", price = 200, isLight = false,
        bgGradient = listOf(Color(0xFF5B3A1E), Color(0xFF33200D)),
        accent = Color(0xFF6B4526), accentDeep = Color(0xFF7C5330),
        goldLight = Color(0xFFF6E7CB), goldDark = Color(0xFFC9A97E),
        lose = Color(0xFFD9A05B), inkOnDeep = Color(0xFF33200D),
        boardStyle = BoardStyle.CELLS, lineColor = Color(0xFF8A5D33),
        cellFill = Color(0xFF7B4F28), displaysOnBg = false,
        winGradient = listOf(Color(0xFFF6E7CB), Color(0xFFE7CD9E)),
        loseGradient = listOf(Color(0xFF3B2B18), Color(0xFF241708)),
        shadowIntensity = 0.7f)

    /**
     * The top byte of these colors is alpha, so accent, accentDeep, cellFill and lineColor are
     * translucent and let the background show through.
     */
    val Glass = GameTheme(
        id = "glass", name = "Glass", price = 250, isLight = false,
        bgGradient = listOf(Color(0xFF10314A), Color(0xFF081B2B)),
        accent = Color(0x1AFFFFFF), accentDeep = Color(0x2EFFFFFF),
        goldLight = Color(0xFFEAF6FF), goldDark = Color(0xFF8FB6CC),
        lose = Color(0xFF58C7F3), inkOnDeep = Color(0xFF06283D),
        boardStyle = BoardStyle.CELLS, lineColor = Color(0x407FD1F7),
        cellFill = Color(0x14FFFFFF), displaysOnBg = true,
        winGradient = listOf(Color(0xFF7FD9FF), Color(0xFFCFF3FF)),
        loseGradient = listOf(Color(0xFFFFD37F), Color(0xFFFFA95E)),
        shadowIntensity = 1.25f)

    val Candy = GameTheme(
        id = "candy", name = "Candy", price = 300, isLight = true,
        bgGradient = listOf(Color(0xFFFFE3F1), Color(0xFFE7D9FF)),
        accent = Color(0xFFFFFFFF), accentDeep = Color(0xFFFFF5FA),
        goldLight = Color(0xFF4A2B48), goldDark = Color(0xFFA487A2),
        lose = Color(0xFFFF4F9A), inkOnDeep = Color.White,
        boardStyle = BoardStyle.CELLS, lineColor = Color(0xFFF3C9DF),
        cellFill = Color(0xFFFFFFFF), displaysOnBg = false,
        winGradient = listOf(Color(0xFFFF4F9A), Color(0xFFFF7AC3)),
        loseGradient = listOf(Color(0xFF7A6CFF), Color(0xFF4FC3F7)),
        shadowIntensity = 1.4f)

    /**
     * byId returns the first match, so ids must stay unique or a later theme becomes unreachable.
     */
    val ALL = listOf(BrandNeon, DarkMinimal, PaperPencil, Wood, Glass, Candy)
    /**
     * Keep this a price 0 theme so the fallback from byId and LocalGameTheme always passes
     * isUnlocked.
     */
    val DEFAULT = BrandNeon

    /**
     * Unknown ids resolve to DEFAULT rather than failing, e.g. byId("gold") returns BrandNeon.
     */
    fun byId(id: String): GameTheme = ALL.firstOrNull { it.id == id } ?: DEFAULT

    /** A theme with price 0 is always owned. */
    fun isUnlocked(theme: GameTheme, unlocked: Set<String>): Boolean =
        theme.price == 0 || unlocked.contains(theme.id)
}
