/*
 * Holds six fixed board themes as immutable values, lists them in ALL, and maps a stored id string
 * back to a theme. Each theme pairs a price with its colors, board style, mark gradients and a
 * sound pitch. isUnlocked decides ownership from the price and a caller-supplied set of unlocked
 * ids, so the owned state lives outside this object.
 */
package com.ralmelin.tictactoe.themes

import androidx.compose.ui.graphics.Color

/**
 * The built-in board themes. [byId] falls back to [DEFAULT] for an unknown id.
 */
object GameThemes {
    /**
     * The only free theme with glowMarks on; its X and O gradient lists give two stops each.
     */
    val BrandNeon = GameTheme(
        id = "neon", name = "Brand Neon", price = 0, isLight = false,
        backdrop = listOf(Color(0xFF150A38), Color(0xFF0A0520)),
        surface = Color(0xFF1B1040), surfaceHigh = Color(0xFF261754),
        onSurface = Color(0xFFF2EDFF), onSurfaceFaint = Color(0xFF9D8FCB),
        accent = Color(0xFF7A23EC), onAccent = Color.White,
        boardStyle = BoardStyle.LINES, gridColor = Color(0xFF4A3585),
        cellColor = Color(0xFF1B1040), glowMarks = true,
        xColors = listOf(Color(0xFFFF2EC6), Color(0xFFB41FD8)),
        oColors = listOf(Color(0xFF22D3EE), Color(0xFF7A23EC)),
        soundPitch = 1.0f)

    /**
     * Free and dark; onAccent reuses the first backdrop color, so text on the pale accent matches
     * the background.
     */
    val DarkMinimal = GameTheme(
        id = "minimal", name = "Dark Minimal", price = 0, isLight = false,
        backdrop = listOf(Color(0xFF17171C), Color(0xFF0F0F13)),
        surface = Color(0xFF202027), surfaceHigh = Color(0xFF2A2A33),
        onSurface = Color(0xFFEDEDF2), onSurfaceFaint = Color(0xFF8D8D99),
        accent = Color(0xFFB9B9C7), onAccent = Color(0xFF17171C),
        boardStyle = BoardStyle.LINES, gridColor = Color(0xFF3A3A44),
        cellColor = Color(0xFF202027), glowMarks = false,
        xColors = listOf(Color(0xFFF2F2F7), Color(0xFFCECEDD)),
        oColors = listOf(Color(0xFF9F9FB3), Color(0xFF7C7C90)),
        soundPitch = 0.85f)

    /**
     * Free and light; with Candy, one of the two themes whose isLight is true.
     */
    val PaperPencil = GameTheme(
        id = "paper", name = "Paper & Pencil", price = 0, isLight = true,
        backdrop = listOf(Color(0xFFF8F3E7), Color(0xFFEFE6D2)),
        surface = Color(0xFFFFFCF3), surfaceHigh = Color(0xFFFFFFFF),
        onSurface = Color(0xFF3A3630), onSurfaceFaint = Color(0xFF8C8577),
        accent = Color(0xFFB3402A), onAccent = Color.White,
        boardStyle = BoardStyle.LINES, gridColor = Color(0xFF6B6357),
        cellColor = Color(0xFFFFFCF3), glowMarks = false,
        xColors = listOf(Color(0xFF43413C), Color(0xFF2C2A26)),
        oColors = listOf(Color(0xFFC24B33), Color(0xFF9C321F)),
        soundPitch = 1.1f)

    /**
     * The cheapest paid theme at 200 and the first to use BoardStyle.CELLS; its soundPitch of 0.7
     * is the lowest here.
     */
    val Wood = GameTheme(
        id = "wood", name = "Wood", price = 200, isLight = false,
        backdrop = listOf(Color(0xFF5B3A1E), Color(0xFF33200D)),
        surface = Color(0xFF6B4526), surfaceHigh = Color(0xFF7C5330),
        onSurface = Color(0xFFF6E7CB), onSurfaceFaint = Color(0xFFC9A97E),
        accent = Color(0xFFD9A05B), onAccent = Color(0xFF33200D),
        boardStyle = BoardStyle.CELLS, gridColor = Color(0xFF8A5D33),
        cellColor = Color(0xFF7B4F28), glowMarks = false,
        xColors = listOf(Color(0xFFF6E7CB), Color(0xFFE7CD9E)),
        oColors = listOf(Color(0xFF3B2B18), Color(0xFF241708)),
        soundPitch = 0.7f)

    /**
     * Surface, surfaceHigh, gridColor and cellColor have alpha below full (for example 0x14 on
     * cellColor), so the backdrop gradient shows through them.
     */
    val Glass = GameTheme(
        id = "glass", name = "Glass", price = 250, isLight = false,
        backdrop = listOf(Color(0xFF10314A), Color(0xFF081B2B)),
        surface = Color(0x1AFFFFFF), surfaceHigh = Color(0x2EFFFFFF),
        onSurface = Color(0xFFEAF6FF), onSurfaceFaint = Color(0xFF8FB6CC),
        accent = Color(0xFF58C7F3), onAccent = Color(0xFF06283D),
        boardStyle = BoardStyle.CELLS, gridColor = Color(0x407FD1F7),
        cellColor = Color(0x14FFFFFF), glowMarks = true,
        xColors = listOf(Color(0xFF7FD9FF), Color(0xFFCFF3FF)),
        oColors = listOf(Color(0xFFFFD37F), Color(0xFFFFA95E)),
        soundPitch = 1.25f)

    /**
     * The priciest theme at 300, with the highest soundPitch at 1.4.
     */
    val Candy = GameTheme(
        id = "candy", name = "Candy", price = 300, isLight = true,
        backdrop = listOf(Color(0xFFFFE3F1), Color(0xFFE7D9FF)),
        surface = Color(0xFFFFFFFF), surfaceHigh = Color(0xFFFFF5FA),
        onSurface = Color(0xFF4A2B48), onSurfaceFaint = Color(0xFFA487A2),
        accent = Color(0xFFFF4F9A), onAccent = Color.White,
        boardStyle = BoardStyle.CELLS, gridColor = Color(0xFFF3C9DF),
        cellColor = Color(0xFFFFFFFF), glowMarks = false,
        xColors = listOf(Color(0xFFFF4F9A), Color(0xFFFF7AC3)),
        oColors = listOf(Color(0xFF7A6CFF), Color(0xFF4FC3F7)),
        soundPitch = 1.4f)

    /**
     * Order matters to byId: the first matching id wins, so a duplicated id would shadow any later
     * entry.
     */
    val ALL = listOf(BrandNeon, DarkMinimal, PaperPencil, Wood, Glass, Candy)
    /**
     * Free, so isUnlocked returns true for it with any unlocked set, whatever byId falls back to.
     */
    val DEFAULT = BrandNeon

    /**
     * Linear, case-sensitive match: byId("glass") gives Glass, while byId("Glass") or an id not in
     * ALL gives BrandNeon.
     */
    fun byId(id: String): GameTheme = ALL.firstOrNull { it.id == id } ?: DEFAULT

    /** A theme with price 0 is always owned. */
    fun isUnlocked(theme: GameTheme, unlocked: Set<String>): Boolean =
        theme.price == 0 || unlocked.contains(theme.id)
}
