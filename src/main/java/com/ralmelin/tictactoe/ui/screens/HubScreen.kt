/*
 * Renders the game hub as a scrolling form that lets the player pick a variant and a mode, plus a
 * difficulty and a mark when playing the computer. The selections live in saveable state local to
 * HubScreen, and the variant/mode pair also picks which of the profile's stat lines is shown.
 * Pressing PLAY sends the choices out through a callback. Pass & Play, Wi-Fi and Online hand only
 * the variant to their setup or lobby callbacks, while vs AI builds a complete MatchConfig on the
 * spot. The how-to dialog is driven by a separate, non-saved flag and reads the currently selected
 * variant.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.Difficulty
import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.PlayerInfo
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.GhostButton
import com.ralmelin.tictactoe.ui.components.IconBubble
import com.ralmelin.tictactoe.ui.components.NeonButton
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.SectionLabel
import com.ralmelin.tictactoe.ui.components.SegmentedToggle
import com.ralmelin.tictactoe.ui.components.SelectChip
import com.ralmelin.tictactoe.ui.components.StatCell
import com.ralmelin.tictactoe.ui.components.TopBar
import kotlin.random.Random

/**
 * Game Hub — pick a variant, choose a mode, configure, play.
 */
@Composable
fun HubScreen(
    container: AppContainer,
    profile: ProfileState,
    initialMode: GameMode?,
    onBack: () -> Unit,
    onStartGame: (MatchConfig) -> Unit,
    onPassPlaySetup: (Variant) -> Unit,
    onLanLobby: (Variant) -> Unit,
    onOnlineLobby: (Variant) -> Unit,
    onThemes: () -> Unit,
) {
    var variantIndex by rememberSaveable { mutableStateOf(0) }
    // initialMode only seeds the first composition. This state is remembered without keys, so a
    // later change to the parameter does not reset the selected mode.
    var mode by rememberSaveable { mutableStateOf(initialMode ?: GameMode.VS_AI) }
    var difficulty by rememberSaveable { mutableStateOf(Difficulty.MEDIUM) }
    var playAs by rememberSaveable { mutableStateOf(Mark.X) }
    // Uses plain remember rather than rememberSaveable, so an open dialog is not restored after
    // the screen is recreated.
    var showHowTo by remember { mutableStateOf(false) }
    val t = LocalGameTheme.current
    // Recomputed on every recomposition, so the tagline, the stat lookup, the PLAY dispatch and
    // the dialog all read the same current variant.
    val variant = Variant.entries[variantIndex]

    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            TopBar(title = "Choose your game", onBack = onBack)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                // ───── Variant ─────
                SectionLabel("Variant")
                SegmentedToggle(
                    options = Variant.entries.map { it.title },
                    selectedIndex = variantIndex,
                    onSelected = { variantIndex = it },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = variant.tagline,
                    color = t.onSurfaceFaint,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )

                Spacer(Modifier.height(18.dp))
                SectionLabel("Mode")
                // Each card gets weight(1f), so the two cards in a row split its width equally.
                // Top alignment keeps their tops level if one subtitle wraps.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each card is selected when mode equals its GameMode, and clicking it sets
                    // mode to that GameMode. Exactly one of the four cards is highlighted at a
                    // time.
                    ModeCard(
                        emoji = "🤖", title = "vs AI", subtitle = "Play the computer",
                        selected = mode == GameMode.VS_AI, modifier = Modifier.weight(1f)
                    ) { mode = GameMode.VS_AI }
                    ModeCard(
                        emoji = "👥", title = "Pass & Play", subtitle = "Two players, one phone",
                        selected = mode == GameMode.PASS_PLAY, modifier = Modifier.weight(1f)
                    ) { mode = GameMode.PASS_PLAY }
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    ModeCard(
                        emoji = "📶", title = "Wi-Fi Match", subtitle = "Two phones, same Wi-Fi",
                        selected = mode == GameMode.LAN, modifier = Modifier.weight(1f)
                    ) { mode = GameMode.LAN }
                    ModeCard(
                        emoji = "🌐", title = "Online", subtitle = "Play across the internet",
                        selected = mode == GameMode.ONLINE, modifier = Modifier.weight(1f)
                    ) { mode = GameMode.ONLINE }
                }

                // ───── Mode-specific options ─────
                if (mode == GameMode.VS_AI) {
                    // Difficulty and mark are only shown for vs AI, but their state is kept when
                    // another mode is picked. Switching back restores the previous choices.
                    Spacer(Modifier.height(18.dp))
                    SectionLabel("Difficulty")
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One equal-width chip per Difficulty entry. A chip is highlighted when it
                        // equals the stored difficulty.
                        Difficulty.entries.forEach { d ->
                            SelectChip(
                                text = d.title,
                                selected = difficulty == d,
                                onClick = { difficulty = d },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    SectionLabel("You play as")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Positional arguments are text, selected, then onClick. The two chips
                        // toggle playAs between X and O.
                        SelectChip("✕  X", playAs == Mark.X, { playAs = Mark.X })
                        SelectChip("◯  O", playAs == Mark.O, { playAs = Mark.O })
                    }
                }

                // ───── Your record in this mode ─────
                Spacer(Modifier.height(18.dp))
                // Stats are looked up per variant and mode pair. For example, Infinity with Wi-Fi
                // shows a different record than Classic with Wi-Fi.
                val line = profile.stat(variant, mode)
                // The record panel is hidden until at least one game has been played in this
                // combination, so a first visit shows no row of zeros.
                if (line.played > 0) {
                    PanelCard(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 14.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            StatCell("${line.played}", "Played")
                            StatCell("${line.won}", "Won")
                            StatCell("${line.lost}", "Lost")
                            // The Drawn cell appears only for CLASSIC. This matches the Infinity
                            // rules text in the dialog, which says there are no draws.
                            if (variant == Variant.CLASSIC) StatCell("${line.drawn}", "Drawn")
                            StatCell("${line.bestStreak}", "Best streak")
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }

                // ───── Secondary actions ─────
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This only raises the local flag; the dialog itself is composed at the end of
                    // HubScreen.
                    GhostButton("How to play", { showHowTo = true }, modifier = Modifier.weight(1f))
                    GhostButton("Theme 🎨", onThemes, modifier = Modifier.weight(1f))
                }

                Spacer(Modifier.height(20.dp))
                NeonButton("PLAY", onClick = {
                    when (mode) {
                        // For the three non-AI modes only the variant is forwarded. The difficulty
                        // and playAs picked on this screen are not passed on.
                        GameMode.PASS_PLAY -> onPassPlaySetup(variant)
                        GameMode.LAN -> onLanLobby(variant)
                        GameMode.ONLINE -> onOnlineLobby(variant)
                        GameMode.VS_AI -> {
                            // The human player takes the profile's name and avatar and the mark
                            // chosen under "You play as".
                            val human = PlayerInfo(
                                name = profile.name, avatar = profile.avatar,
                                mark = playAs, isHuman = true
                            )
                            // The AI is labelled with the difficulty title and always gets the
                            // opposite mark, via playAs.other.
                            val ai = PlayerInfo(
                                name = "AI · ${difficulty.title}", avatar = Avatars.AI,
                                mark = playAs.other, isHuman = false
                            )
                            // Decides who moves first. X_FIRST always gives X. RANDOM flips a new
                            // coin on each PLAY press. LOSER_STARTS yields playAs, so the human
                            // opens: for example, a player who chose O starts with O, and the AI
                            // replies as X.
                            val starting = when (profile.settings.firstPlayerRule) {
                                FirstPlayerRule.X_FIRST -> Mark.X
                                FirstPlayerRule.RANDOM -> if (Random.nextBoolean()) Mark.X else Mark.O
                                FirstPlayerRule.LOSER_STARTS -> playAs
                            }
                            // The human takes the slot matching playAs and the AI takes the other
                            // one. primaryMark repeats playAs so the match knows which side is the
                            // human.
                            onStartGame(
                                MatchConfig(
                                    variant = variant, mode = GameMode.VS_AI,
                                    playerX = if (playAs == Mark.X) human else ai,
                                    playerO = if (playAs == Mark.O) human else ai,
                                    difficulty = difficulty,
                                    startingMark = starting,
                                    primaryMark = playAs
                                )
                            )
                        }
                    }
                }, modifier = Modifier.fillMaxWidth())
                // Bottom spacer, so the PLAY button does not sit flush against the end of the
                // scroll area.
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Composed outside ScreenBackdrop, after the main layout. Dismissing clears showHowTo, which
    // removes the dialog on the next recomposition.
    if (showHowTo) HowToPlayDialog(variant = variant, onDismiss = { showHowTo = false })
}

/**
 * Draws a clickable mode tile: an emoji bubble, a title and a subtitle inside a PanelCard. The
 * card receives both the selected flag and onClick. Setting locked only changes the look, turning
 * the title the faint colour and putting a lock glyph before the subtitle. Every call in HubScreen
 * leaves locked at false.
 */
@Composable
private fun ModeCard(
    emoji: String, title: String, subtitle: String, selected: Boolean,
    modifier: Modifier = Modifier, locked: Boolean = false, onClick: () -> Unit
) {
    val t = LocalGameTheme.current
    PanelCard(modifier, selected = selected, onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            IconBubble(emoji = emoji, size = 40.dp)
            Spacer(Modifier.height(10.dp))
            Text(title, color = if (locked) t.onSurfaceFaint else t.onSurface, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (locked) Text("🔒 ", fontSize = 11.sp)
                Text(subtitle, color = t.onSurfaceFaint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Shows an AlertDialog listing the rules for the given variant as emoji rows. Tapping "Got it" and
 * dismissing from outside both call onDismiss, so the caller owns the visibility flag. Colours
 * come from LocalGameTheme rather than the Material defaults.
 */
@Composable
fun HowToPlayDialog(variant: Variant, onDismiss: () -> Unit) {
    val t = LocalGameTheme.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Got it", color = t.accent) } },
        title = { Text("How to play — ${variant.title}") },
        text = {
            when (variant) {
                Variant.CLASSIC -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HowToRow("👆", "Take turns placing your mark on any empty cell.")
                    HowToRow("🏆", "First to get 3 in a row — across, down or diagonally — wins.")
                    HowToRow("🤝", "If the board fills with no line, it's a draw.")
                }
                Variant.INFINITY -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HowToRow("👆", "Take turns placing marks — but you can only keep 3 on the board.")
                    HowToRow("✨", "Placing a 4th removes your oldest mark. It blinks as a warning first!")
                    HowToRow("🏆", "Line up 3 at any moment to win. The board never fills — no draws, ever.")
                }
            }
        },
        containerColor = t.surfaceHigh,
        titleContentColor = t.onSurface,
        textContentColor = t.onSurface
    )
}

/**
 * Lays out one rule line, an emoji and then the text. Top alignment keeps the emoji beside the
 * first line when the text wraps onto several lines.
 */
@Composable
private fun HowToRow(emoji: String, text: String) {
    val t = LocalGameTheme.current
    Row(verticalAlignment = Alignment.Top) {
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = t.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}
