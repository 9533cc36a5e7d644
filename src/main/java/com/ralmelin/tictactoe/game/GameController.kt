/*
 * Runs one tic-tac-toe match and exposes its state to Compose. Taps either go through the local
 * engine in applyLocal or are forwarded to a network session whose state flow comes back through
 * onRemoteState. Both paths converge on finalize, which updates the scoreboard, plays the result
 * sound and records the outcome. The AI runs as a cancellable coroutine that checks the state it
 * started from is still current before moving. Undo and rematch cancel that job first so a stale
 * AI move cannot land on a replaced board.
 */
package com.ralmelin.tictactoe.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ralmelin.tictactoe.audio.SoundEffect
import com.ralmelin.tictactoe.audio.SoundManager
import com.ralmelin.tictactoe.data.Difficulty
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Mark
import com.ralmelin.tictactoe.data.MatchConfig
import com.ralmelin.tictactoe.engine.GameState
import com.ralmelin.tictactoe.engine.TicTacToeAI
import com.ralmelin.tictactoe.engine.TicTacToeEngine
import com.ralmelin.tictactoe.profile.Economy
import com.ralmelin.tictactoe.profile.MatchOutcome
import com.ralmelin.tictactoe.profile.ProfileRepository

import kotlin.collections.ArrayDeque
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Orchestrates one match session: the live [GameState], history for undo, scoreboard, the AI
 * opponent loop, network sync via a [NetRole], sound side-effects and result recording.
 *
 *  - No [net]: local / vs AI (AI moves on its own; undo supported).
 *  - [NetRole.Host]: taps go to the host session, state arrives from it.
 *  - [NetRole.Client]: pure view — taps are sent to the host, state arrives from it.
 */
class GameController(
    val config: MatchConfig,
    private val scope: CoroutineScope,
    private val profileRepo: ProfileRepository,
    private val sound: SoundManager,
    val net: NetRole? = null,
) {
    /**
     * Network roles resume from the session's current state when one exists, so a controller
     * created mid-match shows the live board instead of an empty one.
     */
    private fun initialState() = when (val n = net) {
        null -> fresh()
        is NetRole.Host -> n.session.state.value ?: fresh()
        is NetRole.Client -> n.session.state.value ?: fresh()
        is NetRole.Online -> n.session.state.value ?: fresh()
    }

    /**
     * Compose-observable fields with private setters: the UI reads them, and writes from
     * coroutines launched in scope trigger recomposition.
     */
    var state by mutableStateOf(initialState()); private set
    var scores by mutableStateOf(ScoreBoard()); private set
    var hintCell by mutableStateOf<Int?>(null); private set
    var aiThinking by mutableStateOf(false); private set
    var coinsEarned by mutableStateOf(0); private set
    var toast by mutableStateOf<String?>(null); private set

    /**
     * Holds the state from before each locally applied move, both human and AI, so undo can pop
     * one or two entries.
     */
    private val history = ArrayDeque<GameState>()
    /**
     * Keeps finalize to one count per game, even if a finished state is seen more than once, for
     * example through repeated remote emissions.
     */
    private var resultRecorded = false
    /**
     * Kept apart from config so that rematch(swapStarts = true) alternates the starting mark
     * across successive games.
     */
    private var startingMark = config.startingMark
    private var aiJob: Job? = null
    /**
     * The previous remote state, compared against each new one to detect rematches and single
     * moves.
     */
    private var lastSeen: GameState? = null

    /** Local vs-AI opponent mark. */
    private val aiMark: Mark? =
        if (config.mode == GameMode.VS_AI) listOf(Mark.X, Mark.O).first { !config.player(it).isHuman } else null

    /**
     * Only built when aiMark is non-null, so pass-and-play and networked matches have no AI.
     */
    private val ai: TicTacToeAI? = aiMark?.let { TicTacToeAI(config.difficulty) }

    /** Mark the local device controls (null = not a networked match). */
    val localMark: Mark? = when (val n = net) {
        null -> null
        is NetRole.Host -> n.session.hostMark
        is NetRole.Client -> n.session.myMark
        is NetRole.Online -> n.session.myMark
    }

    /**
     * Undo is local-only and is closed once a game ends; a finished game needs a rematch.
     */
    val canUndo get() = net == null && history.isNotEmpty() && !state.isOver
    val isLocalTurn: Boolean
        get() = when {
            state.isOver -> false
            net != null -> state.turn == localMark
            // Against the AI, any turn that is not the AI's belongs to the human; pass-and-play
            // falls through to always true.
            aiMark != null -> state.turn != aiMark
            else -> true
        }

    init {
        when (val n = net) {
            null -> maybeRunAi()
            is NetRole.Host -> {
                if (n.session.state.value == null) n.session.startGame()    // start the game unless the session already has one
                // Each collector ignores null emissions and forwards every real state for as long
                // as scope lives.
                scope.launch { n.session.state.collect { s -> s?.let { onRemoteState(it) } } }
            }
            is NetRole.Client -> {
                scope.launch { n.session.state.collect { s -> s?.let { onRemoteState(it) } } }
            }
            is NetRole.Online -> {
                scope.launch { n.session.state.collect { s -> s?.let { onRemoteState(it) } } }
            }
        }
    }

    private fun fresh() = TicTacToeEngine.newGame(config.variant, config.boardSize, config.winLength, config.startingMark)

    // ---- Input -----------------------------------------------------------
    fun onCellTap(cell: Int) {
        if (state.isOver) return
        when (val n = net) {
            null -> {
                // Only the local path checks legality here; networked taps are passed straight to
                // the session.
                if (!isLocalTurn || !TicTacToeEngine.isLegal(state, cell)) return
                applyLocal(TicTacToeEngine.play(state, cell))
            }
            is NetRole.Host -> if (isLocalTurn) n.session.playCell(cell)
            is NetRole.Client -> if (isLocalTurn) n.session.playCell(cell)
            is NetRole.Online -> if (isLocalTurn) n.session.playCell(cell)
        }
    }

    /** Local/AI only: revert to before the human's last move (also steps the AI back). */
    fun undo() {
        if (!canUndo) return
        // Cancelling the AI first stops a pending move from being applied to the state being
        // reverted.
        aiJob?.cancel(); aiThinking = false; hintCell = null
        var s = history.removeLastOrNull() ?: return
        // Example: X (human) moved, then O (AI) replied, and it is X's turn again. The first pop
        // yields the pre-O state with turn O, so a second pop restores the pre-X state. If the AI
        // had not replied yet, one pop suffices.
        if (config.mode == GameMode.VS_AI && aiMark != null && s.turn == aiMark) {
            s = history.removeLastOrNull() ?: s
        }
        state = s
        // Restarts the AI if the restored state is its turn, as when the AI opened the game.
        maybeRunAi()
    }

    /** Ask the expert AI for the best move (costs 25 coins). */
    fun requestHint() {
        if (config.mode != GameMode.VS_AI || !isLocalTurn || state.isOver) return
        val snapshot = state
        scope.launch {
            // Coins are spent before the search runs, so a hint is never computed unpaid.
            val paid = profileRepo.spendCoins(Economy.HINT_COST)
            if (!paid) { toast = "Not enough coins — win games or claim the daily reward!"; return@launch }
            sound.play(SoundEffect.COIN)
            val move = withContext(Dispatchers.Default) { TicTacToeAI(Difficulty.EXPERT).bestMove(snapshot) }
            // The identity check drops a hint whose board changed during the search through a
            // move, undo or rematch; the coins stay spent.
            if (state === snapshot) hintCell = move
        }
    }

    fun rematch(swapStarts: Boolean = false) {
        when (val n = net) {
            null -> {
                aiJob?.cancel(); aiThinking = false
                history.clear(); hintCell = null; resultRecorded = false; coinsEarned = 0
                // The new starting mark is stored so the next swap flips it again.
                startingMark = if (swapStarts) startingMark.other else startingMark
                state = TicTacToeEngine.newGame(config.variant, config.boardSize, config.winLength, startingMark)
                maybeRunAi()
            }
            is NetRole.Host -> n.session.rematch()
            is NetRole.Client -> { n.session.rematch(); toast = "Rematch requested…" }
            is NetRole.Online -> { n.session.rematch(); toast = "Rematch requested…" }
        }
    }

    fun consumeToast() { toast = null }
    fun resetScores() { scores = ScoreBoard() }
    fun close() { aiJob?.cancel() }

    // ---- Internals --------------------------------------------------------
    private fun applyLocal(next: GameState) {
        // The old state goes to history before it is replaced; without this, undo could not
        // restore it.
        history.addLast(state)
        hintCell = null
        state = next
        playMoveSounds(next)
        // A finishing move skips the AI, and every other move may hand the turn to it.
        if (next.isOver) finalize(next) else maybeRunAi()
    }

    private fun maybeRunAi() {
        val mark = aiMark ?: return
        val engine = ai ?: return
        if (state.isOver || state.turn != mark) return
        val snapshot = state
        aiThinking = true
        aiJob = scope.launch {
            // The random pause is part of the coroutine, so cancelling aiJob also cancels the
            // wait.
            delay(Random.nextLong(350L, 850L))   // short random "thinking" pause
            val move = withContext(Dispatchers.Default) { engine.chooseMove(snapshot) }
            // If undo or rematch replaced the state while the AI waited or searched, the move is
            // discarded, but aiThinking is still cleared.
            if (state === snapshot && !state.isOver) {
                aiThinking = false
                applyLocal(TicTacToeEngine.play(state, move))
            } else {
                aiThinking = false
            }
        }
    }

    private fun onRemoteState(next: GameState) {
        val prev = lastSeen
        lastSeen = next
        // Example: the previous state was a finished game with 5 moves, and the next one has 0
        // moves and is not over. 0 <= 5, so this is a new game and the per-game flags reset.
        val newGame = prev != null && next.moveCount <= prev.moveCount && !next.isOver   // rematch
        if (newGame) {
            resultRecorded = false; coinsEarned = 0; hintCell = null
        }
        // Sounds play only when exactly one move separates the two states; the first state seen
        // and a rematch reset play none.
        if (prev != null && next.moveCount == prev.moveCount + 1) {
            playMoveSounds(next)                  // exactly one move happened since last update
        }
        state = next
        if (next.isOver) finalize(next)
    }

    private fun playMoveSounds(next: GameState) {
        // The mark that just moved is the opposite of the new turn.
        val mover = next.turn.other
        sound.play(if (mover == Mark.X) SoundEffect.PLACE_X else SoundEffect.PLACE_O)
        if (next.lastVanished != null) sound.play(SoundEffect.VANISH)
    }

    private fun finalize(end: GameState) {
        if (resultRecorded) return
        resultRecorded = true
        scores = when (end.winner) {
            Mark.X -> scores.copy(x = scores.x + 1)
            Mark.O -> scores.copy(o = scores.o + 1)
            null -> scores.copy(draws = scores.draws + 1)
        }
        // Networked matches judge from the device's mark; local matches use config.primaryMark.
        val primary = localMark ?: config.primaryMark
        val outcome = when {
            end.winner == null -> MatchOutcome.DRAWN
            end.winner == primary -> MatchOutcome.WON
            else -> MatchOutcome.LOST
        }
        sound.play(when (outcome) {
            MatchOutcome.WON -> SoundEffect.WIN
            // In pass-and-play the primary player's loss is another player's win on the same
            // device, so the win sound plays.
            MatchOutcome.LOST -> if (config.mode == GameMode.PASS_PLAY) SoundEffect.WIN else SoundEffect.LOSE
            MatchOutcome.DRAWN -> SoundEffect.DRAW
        })
        // coinsEarned updates whenever the repository call returns, so the UI may first show 0.
        scope.launch { coinsEarned = profileRepo.recordResult(config.variant, config.mode, outcome, config.difficulty) }
    }
}
