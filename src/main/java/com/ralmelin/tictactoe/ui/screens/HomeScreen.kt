/*
 * Builds the home screen: a scrolling column with the profile and coin row, the title art, a PLAY
 * button and a two-by-two grid of shortcut cards, layered over faint backdrop glyphs. Every
 * navigation action is passed straight up through the callback parameters. The daily-reward claim
 * is the one action handled here: it runs in a coroutine and writes its result message into local
 * notice state, which the overlay at the bottom displays until it is dismissed.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.AvatarBadge
import com.ralmelin.tictactoe.ui.components.CoinChip
import com.ralmelin.tictactoe.ui.components.IconBubble
import com.ralmelin.tictactoe.ui.components.NeonButton
import com.ralmelin.tictactoe.ui.components.NoticeOverlay
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.ScreenBackdrop
import kotlinx.coroutines.launch

/**
 * Home: hero art, identity row with a daily-reward coin chip, the PLAY
 * button and the quick-mode and themes shortcuts.
 */
@Composable
fun HomeScreen(
    container: AppContainer,
    profile: ProfileState,
    onPlay: () -> Unit,
    onQuickMode: (GameMode) -> Unit,
    onProfile: () -> Unit,
    onThemes: () -> Unit,
) {
    // The theme comes from a composition local, so every color below follows whichever theme is
    // provided above this screen.
    val theme = LocalGameTheme.current
    // The scope is tied to this composition, so a claim still running when the screen leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    // Holds the text of the current notice. Only the claim callback sets it, and only the
    // overlay's dismiss callback resets it to null.
    var notice by remember { mutableStateOf<String?>(null) }

    // The content lambda is a BoxScope, which is what allows Modifier.align on the overlay Box
    // further down.
    ScreenBackdrop {
        // Drawn before the column so the glyphs sit underneath all of the foreground content.
        HomeBackdropGlyphs()

        // The column scrolls vertically so that its fixed spacers and cards can still be reached
        // on screens shorter than the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Identity row: avatar and name on the left, coins on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // LEFT: identity block; tapping it opens the profile.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onProfile),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is 40.dp and not selected, so it appears as a plain badge here.
                    AvatarBadge(emoji = profile.avatar, size = 40.dp, selected = false)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            text = profile.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = theme.onSurface,
                        )
                        Text(
                            "Tap to edit profile",
                            style = MaterialTheme.typography.bodySmall,
                            color = theme.onSurfaceFaint,
                        )
                    }
                }
                // RIGHT: coin chip + daily-reward claim, sized by its own
                // content.
                val onClaim: () -> Unit = remember(scope, container) {
                    {
                        // Runs on the remembered scope so the claim never blocks composition.
                        scope.launch {
                            // The callback passes its message straight into notice, which causes
                            // the overlay to recompose with that text.
                            claimDailyReward(container) { notice = it }
                        }
                    }
                }
                // Because this is the outer Row's only other child and the identity block uses
                // weight(1f), the chip keeps its natural width and is pushed to the right edge.
                CoinChip(
                    coins = profile.coins,
                    rewardAvailable = profile.dailyRewardAvailable,
                    onClaimReward = onClaim,
                )
            }

            Spacer(Modifier.height(44.dp))

            HeroEmblem()

            Spacer(Modifier.height(28.dp))

            Text(
                text = buildAnnotatedString {
                    // The title is one annotated string with three spans. The middle word is
                    // painted with a linear gradient over the theme's X colors, and the words on
                    // either side use the flat onSurface color.
                    withStyle(SpanStyle(color = theme.onSurface)) { append("TIC ") }
                    withStyle(SpanStyle(brush = Brush.linearGradient(theme.xColors))) { append("TAC") }
                    withStyle(SpanStyle(color = theme.onSurface)) { append(" TOE") }
                },
                style = MaterialTheme.typography.displayLarge,
                textAlign = TextAlign.Center,
            )
            // Wide letter spacing of 4.sp is layered onto labelMedium, and the faint color keeps
            // the subtitle visually below the title.
            Text(
                text = "Acme Edition",
                style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 4.sp),
                color = theme.onSurfaceFaint,
            )

            Spacer(Modifier.height(40.dp))

            // Primary action.
            NeonButton(
                text = "PLAY",
                onClick = onPlay,
                modifier = Modifier.fillMaxWidth(),
                height = 64.dp,
            )

            Spacer(Modifier.height(18.dp))

            // Quick modes
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each mode card only reports a GameMode through onQuickMode. This card sends
                // VS_AI, the next sends PASS_PLAY and the Wi-Fi card sends LAN.
                QuickCard(
                    emoji = "🤖",
                    label = "vs AI",
                    subtitle = "Beat the machine",
                    modifier = Modifier.weight(1f),
                    onClick = { onQuickMode(GameMode.VS_AI) },
                )
                QuickCard(
                    emoji = "👥",
                    label = "2 Players",
                    subtitle = "Share the screen",
                    modifier = Modifier.weight(1f),
                    onClick = { onQuickMode(GameMode.PASS_PLAY) },
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                QuickCard(
                    emoji = "📶",
                    label = "Wi-Fi",
                    subtitle = "Same network",
                    modifier = Modifier.weight(1f),
                    onClick = { onQuickMode(GameMode.LAN) },
                )
                // The Themes card is not a game mode, so it calls onThemes directly rather than
                // going through onQuickMode.
                QuickCard(
                    emoji = "🎨",
                    label = "Themes",
                    subtitle = "Dress it up",
                    modifier = Modifier.weight(1f),
                    onClick = onThemes,
                )
            }

            Spacer(Modifier.height(28.dp))
        }

        // Notice overlay (daily reward etc.)
        Box(
            modifier = Modifier.align(Alignment.BottomCenter),
            contentAlignment = Alignment.TopStart,
        ) {
            NoticeOverlay(text = notice, onDismiss = { notice = null })
        }
    }
}

/**
 * Draws the 108.dp emblem: a gradient bubble as the backing, with an X and an O centered over it.
 */
@Composable
private fun HeroEmblem() {
    val theme = LocalGameTheme.current
    Box(
        modifier = Modifier.size(108.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Declared first inside the Box so the bubble renders beneath the Row of marks. Its
        // gradient runs from surfaceHigh to surface.
        IconBubble(emoji = "", size = 108.dp, colors = listOf(theme.surfaceHigh, theme.surface))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // first() throws on an empty list, so the theme's xColors and oColors must each hold
            // at least one color.
            Text(
                "✕",
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 52.sp),
                color = theme.xColors.first(),
            )
            // The O is set at 46.sp against the X's 52.sp, which balances the two glyphs visually.
            Text(
                "◯",
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 46.sp),
                color = theme.oColors.first(),
            )
        }
    }
}

/**
 * Two huge faint mark glyphs tilted across the home backdrop.
 */
@Composable
private fun HomeBackdropGlyphs() {
    val theme = LocalGameTheme.current
    // Barely visible, so the glyphs stay behind the hero and title.
    val faint = theme.onSurface.copy(alpha = 0.05f)
    // The Box fills the backdrop so that each glyph can anchor to an opposite corner: the X to the
    // top end and the O to the bottom start.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Padding comes before rotate in the chain, so the glyph is tilted by -14 degrees inside
        // its already padded box rather than the tilt shifting its anchor point.
        Text(
            text = "✕",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 90.dp, end = 8.dp)
                .rotate(-14f),
            fontSize = 190.sp,
            color = faint,
        )
        // Tilted by +10 degrees, opposite to the X, so the two shapes lean away from each other
        // across the screen.
        Text(
            text = "◯",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 4.dp, bottom = 40.dp)
                .rotate(10f),
            fontSize = 170.sp,
            color = faint,
        )
    }
}

/**
 * A shortcut card with an icon bubble followed by a label and a subtitle. Callers pass in
 * weight(1f) so the two cards in each row split the width equally.
 */
@Composable
private fun QuickCard(
    emoji: String,
    label: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val theme = LocalGameTheme.current
    PanelCard(modifier = modifier, onClick = onClick) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBubble(emoji = emoji, size = 44.dp)
            Column {
                // maxLines = 1 keeps a long label or subtitle from wrapping, so paired cards stay
                // the same height.
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleMedium,
                    color = theme.onSurface,
                    maxLines = 1,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = theme.onSurfaceFaint,
                    maxLines = 1,
                )
            }
        }
    }
}
