package com.ralmelin.tictactoe.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.game.GameController
import com.ralmelin.tictactoe.themes.GameTheme
import com.ralmelin.tictactoe.themes.LocalGameTheme
import com.ralmelin.tictactoe.ui.components.CodeTiles
import com.ralmelin.tictactoe.ui.components.ConfettiBurst
import com.ralmelin.tictactoe.ui.components.GhostButton
import com.ralmelin.tictactoe.ui.components.PanelCard
import com.ralmelin.tictactoe.ui.components.PrimaryButton
import com.ralmelin.tictactoe.ui.components.SearchingPulse

// ---------------------------------------------------------------------------------------------
// Result overlay — shown when a round is over
// ---------------------------------------------------------------------------------------------

@Composable
private fun ResultOverlay(
    config: MatchConfig,
    controller: GameController,
    celebrate: Boolean,
    onHome: () -> Unit,
) {
    val theme = LocalGameTheme.current
    val state = controller.state
    val winner = state.winner

    // Fills the whole screen and dims the board with the last backdrop colour at 82% alpha, so the
    // theme's backdrop list must be non-empty or last() throws.
    Box(
        Modifier
            .fillMaxSize()
            .background(theme.backdrop.last().copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the card because Box stacks children in call order, which keeps the
        // confetti behind the card and its buttons.
        if (celebrate) {
            ConfettiBurst(
                theme.xColors + theme.oColors + theme.accent,
                Modifier.fillMaxSize(),
            )
        }

        PanelCard(
            Modifier.fillMaxWidth().padding(28.dp),
        ) {
            // The card reads the latest state from the controller itself.
            val state = controller.state
            // Order matters: a winner is checked before isDraw, so a winning round never shows the
            // draw layout. If neither holds, the card renders empty.
            when {
                winner != null -> {
                    val headline = MatchFormat.roundHeadline(winner, state.isSeries, config)
                    val xLabel = controller.resultLabel(Mark.X)
                    val oLabel = controller.resultLabel(Mark.O)
                    // Falls back to the mark's result label when the controller has no name for
                    // that side.
                    val xName = controller.resultName(Mark.X) ?: xLabel
                    val oName = controller.resultName(Mark.O) ?: oLabel

                    // The ribbon appears only when the human side won this round and the match
                    // itself is not yet decided.
                    val ribbon =
                        if (winner == config.human && state.matchOutcome == MatchOutcome.IN_PROGRESS) {
                            MatchFormat.whiteOverlayRibbon(config)
                        } else {
                            null
                        }
                    ribbon?.let {
                        Text(
                            it,
                            color = theme.accent,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Text(
                        headline,
                        color = theme.onSurface,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )

                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "$xName ${state.wins.x}",
                            color = theme.accent,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // first() requires the theme's oColors list to be non-empty.
                        Text(
                            "$oName ${state.wins.o}",
                            color = theme.oColors.first(),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }

                    // The match outcome, not the round winner, decides which actions are offered,
                    // so a round win can still lead to any of the three branches.
                    when (state.matchOutcome) {
                        MatchOutcome.WHITE_WINS -> {
                            PrimaryButton("Play again", {
                                controller.playAgain()
                            }, Modifier.fillMaxWidth())

                            GhostButton("Home", onHome, Modifier.fillMaxWidth())
                        }

                        // A finished BLACK_WINS match offers copying the score instead of a
                        // rematch. Home is the only way to leave.
                        MatchOutcome.BLACK_WINS -> {
                            Text(
                                "✓ ${MatchFormat.matchFinishedHeadline} — ${MatchFormat.blackCongratsLine(config)}",
                                color = theme.accent,
                                style = MaterialTheme.typography.labelLarge,
                                textAlign = TextAlign.Center,
                            )
                            PrimaryButton(MatchFormat.copyScore, {
                                controller.copyScoreToClipboard()
                            }, Modifier.fillMaxWidth())

                            GhostButton("Home", onHome, Modifier.fillMaxWidth())
                        }

                        MatchOutcome.IN_PROGRESS -> {
                            if (state.isSeries) {
                                // Labels the button with the upcoming round, so after round 2 it
                                // reads "Start Round 3".
                                val nextRound = state.round + 1
                                PrimaryButton("Start Round $nextRound", {
                                    controller.beginNextRound()
                                }, Modifier.fillMaxWidth())

                                GhostButton("End match", {
                                    controller.finishMatch()
                                }, Modifier.fillMaxWidth())
                            } else {
                                PrimaryButton("Play again", {
                                    controller.playAgain()
                                }, Modifier.fillMaxWidth())

                                GhostButton("Home", onHome, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }

                // A draw always offers Play again and Home, even inside a series, and shows labels
                // rather than names.
                state.isDraw -> {
                    Text(
                        "Draw",
                        color = theme.onSurface,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "${controller.resultLabel(Mark.X)} ${state.wins.x}",
                            color = theme.accent,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            "${controller.resultLabel(Mark.O)} ${state.wins.o}",
                            color = theme.oColors.first(),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    PrimaryButton("Play again", {
                        controller.playAgain()
                    }, Modifier.fillMaxWidth())

                    GhostButton("Home", onHome, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Content for the screen shown after the opponent has left while the room stays open for someone
 * new.
 */
@Composable
private fun waitingForNextOverlayContent(
    animate: Boolean,
    theme: GameTheme,
    roomCode: String?,
    onLeave: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SearchingPulse(animate = animate) {
            Text("⏳")
        }
        Text(
            "Your opponent left",
            color = theme.onSurface,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        // Without a room code there is nothing to share, so only the waiting message is shown and
        // no code tiles.
        if (roomCode != null) {
            Text(
                "The room is still open — share the code to invite the next player.",
                color = theme.onSurfaceFaint,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            CodeTiles(roomCode)
        } else {
            Text(
                "The room is still open — waiting for the next player to join.",
                color = theme.onSurfaceFaint,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            "New scores start fresh when they arrive.",
            color = theme.onSurfaceFaint,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // Closing the room is delegated entirely to onLeave. This content keeps no state of its
        // own.
        GhostButton("Close room", onLeave, Modifier.fillMaxWidth())
    }
}
