/*
 * Builds the pass-and-play setup screen where two players sharing one device choose names, avatars
 * and player 1's mark, then packs those choices into a MatchConfig passed to onStart. All choices
 * live in rememberSaveable state inside PassPlaySetupScreen, so they survive configuration
 * changes. Each PlayerCard only displays the values it is given and reports edits through
 * callbacks. Each card leaves the other player's current avatar out of its picker, so the two
 * players cannot select the same avatar.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ralmelin.tictactoe.data.Avatars
import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.data.PlayerInfo
import com.ralmelin.tictactoe.data.Variant
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.AvatarBadge
import com.ralmelin.tictactoe.ui.components.NameField
import com.ralmelin.tictactoe.ui.components.NeonButton
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import com.ralmelin.tictactoe.ui.components.SectionLabel
import com.ralmelin.tictactoe.ui.components.SelectChip
import com.ralmelin.tictactoe.ui.components.TopBar

import kotlin.random.Random

@Composable
fun PassPlaySetupScreen(
    profile: ProfileState,
    variant: Variant,
    onBack: () -> Unit,
    onStart: (MatchConfig) -> Unit
) {
    val theme = LocalGameTheme.current
    var name1 by rememberSaveable { mutableStateOf(profile.name) }
    var name2 by rememberSaveable { mutableStateOf("Player 2") }
    var avatar1 by rememberSaveable { mutableStateOf(profile.avatar) }
    // Player 2 starts on the first avatar that differs from the profile's; first throws
    // NoSuchElementException if Avatars.ALL has no such entry.
    var avatar2 by rememberSaveable { mutableStateOf(Avatars.ALL.first { it != profile.avatar }) }
    // Only player 1's mark is stored; player 2 always takes the opposite mark, as the labels and
    // the START MATCH handler both derive it.
    var p1Mark by rememberSaveable { mutableStateOf(Mark.X) }

    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            TopBar(title = "Who's playing?", onBack = onBack)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                // Each card is passed the other player's avatar as excludeAvatar, which keeps the
                // two avatar choices distinct.
                PlayerCard(
                    label = "Player 1  ·  plays ${if (p1Mark == Mark.X) "X" else "O"}",
                    name = name1, onName = { name1 = it },
                    avatar = avatar1, onAvatar = { avatar1 = it },
                    excludeAvatar = avatar2
                )
                Spacer(Modifier.height(12.dp))
                PlayerCard(
                    label = "Player 2  ·  plays ${if (p1Mark == Mark.X) "O" else "X"}",
                    name = name2, onName = { name2 = it },
                    avatar = avatar2, onAvatar = { avatar2 = it },
                    excludeAvatar = avatar1
                )
                Spacer(Modifier.height(16.dp))
                SectionLabel("Marks")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A blank name falls back to "Player 1" here, matching the fallback used when
                    // the match starts.
                    SelectChip("${name1.ifBlank { "Player 1" }} is X", p1Mark == Mark.X, { p1Mark = Mark.X })
                    SelectChip("${name1.ifBlank { "Player 1" }} is O", p1Mark == Mark.O, { p1Mark = Mark.O })
                }
                Spacer(Modifier.height(24.dp))
                NeonButton(
                    text = "START MATCH",
                    onClick = {
                        val p1 = PlayerInfo(name1.trim().ifBlank { "Player 1" }.take(14), avatar1, p1Mark)
                        val p2 = PlayerInfo(name2.trim().ifBlank { "Player 2" }.take(14), avatar2, p1Mark.other)
                        val starting = when (profile.settings.firstPlayerRule) {
                            FirstPlayerRule.X_FIRST -> Mark.X
                            FirstPlayerRule.RANDOM -> if (Random.nextBoolean()) Mark.X else Mark.O
                            FirstPlayerRule.LOSER_STARTS -> Mark.X
                        }
                        onStart(
                            MatchConfig(
                                variant = variant,
                                mode = GameMode.PASS_PLAY,
                                playerX = if (p1Mark == Mark.X) p1 else p2,
                                playerO = if (p1Mark == Mark.O) p1 else p2,
                                startingMark = starting,
                                primaryMark = p1Mark
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun PlayerCard(
    label: String,
    name: String,
    onName: (String) -> Unit,
    avatar: String,
    onAvatar: (String) -> Unit,
    excludeAvatar: String
) {
    val theme = LocalGameTheme.current
    PanelCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(label, color = theme.onSurfaceFaint, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarBadge(avatar, selected = true, size = 48.dp)
                Spacer(Modifier.width(12.dp))
                // Edits are cut to 14 chars, and a trailing high surrogate is dropped so the cut
                // never leaves half an emoji. For example, 13 letters plus a two-char emoji gives
                // 15 chars; take(14) ends on the emoji's high surrogate, which is removed, leaving
                // the 13 letters.
                NameField(name, { onName(it.take(14).dropLastWhile { c -> c.isHighSurrogate() }) })
            }
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The selected avatar is highlighted. clip comes before clickable, so the touch
                // area and ripple follow the circle. Tapping an avatar reports it through
                // onAvatar, and the caller's state then recomposes both cards.
                Avatars.ALL.filter { it != excludeAvatar }.forEach { e ->
                    AvatarBadge(
                        emoji = e,
                        selected = e == avatar,
                        size = 38.dp,
                        modifier = Modifier.clip(CircleShape).clickable { onAvatar(e) }
                    )
                }
            }
        }
    }
}
