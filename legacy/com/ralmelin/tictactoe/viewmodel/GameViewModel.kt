/*
 * Holds a tic-tac-toe game's nine-cell board, status, mode, settings and win counts, all exposed
 * as read-only StateFlows. At creation it starts collectors that copy settings and statistics from
 * PreferencesManager into local flows. The setters write only to PreferencesManager, so the local
 * settings flows change through those collectors, not directly. A human move goes through
 * makeMove, which places the mark, asks checkGameEnd for a result and switches the player. In
 * VS_AI mode, when O is next, makeMove hands off to makeAIMove, a delayed coroutine that plays O
 * while isAIThinking blocks human input.
 */
package com.ralmelin.tictactoe.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.tictactoe.ai.TicTacToeAI
import com.ralmelin.tictactoe.data.AIDifficulty
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.GameState
import com.ralmelin.tictactoe.data.GameStatistics
import com.ralmelin.tictactoe.data.Player
import com.ralmelin.tictactoe.data.PreferencesManager
import com.ralmelin.tictactoe.data.WinPatterns
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {
    
    private val preferencesManager = PreferencesManager(application)
    private val ai = TicTacToeAI()
    
    // Game State
    private val _board = MutableStateFlow<List<Player?>>(List(9) { null })
    /**
     * Cells are indexed 0 to 8, and null marks an empty cell. Every change assigns a new list
     * rather than mutating this one, because StateFlow emits only when the new value is unequal to
     * the old.
     */
    val board: StateFlow<List<Player?>> = _board.asStateFlow()
    
    private val _gameState = MutableStateFlow<GameState>(GameState.Idle)
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()
    
    private val _gameMode = MutableStateFlow(GameMode.VS_PLAYER)
    val gameMode: StateFlow<GameMode> = _gameMode.asStateFlow()
    
    // Statistics
    private val _statistics = MutableStateFlow(GameStatistics())
    val statistics: StateFlow<GameStatistics> = _statistics.asStateFlow()
    
    // Settings
    private val _soundEnabled = MutableStateFlow(true)
    val soundEnabled: StateFlow<Boolean> = _soundEnabled.asStateFlow()
    
    private val _vibrationEnabled = MutableStateFlow(true)
    val vibrationEnabled: StateFlow<Boolean> = _vibrationEnabled.asStateFlow()
    
    private val _aiDifficulty = MutableStateFlow(AIDifficulty.MEDIUM)
    val aiDifficulty: StateFlow<AIDifficulty> = _aiDifficulty.asStateFlow()
    
    private val _themeMode = MutableStateFlow("system")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()
    
    // AI Thinking state
    private val _isAIThinking = MutableStateFlow(false)
    val isAIThinking: StateFlow<Boolean> = _isAIThinking.asStateFlow()
    /**
     * Holds the AI move coroutine in flight so that startGame can cancel it.
     */
    private var aiJob: Job? = null
    
    init {
        loadPreferences()
    }
    
    /**
     * Each flow gets its own launch because collect suspends for as long as its flow keeps
     * emitting, so a second collect in the same coroutine would never start.
     */
    private fun loadPreferences() {
        viewModelScope.launch {
            preferencesManager.statistics.collect { stats ->
                _statistics.value = stats
            }
        }
        
        viewModelScope.launch {
            preferencesManager.soundEnabled.collect { enabled ->
                _soundEnabled.value = enabled
            }
        }
        
        viewModelScope.launch {
            preferencesManager.vibrationEnabled.collect { enabled ->
                _vibrationEnabled.value = enabled
            }
        }
        
        viewModelScope.launch {
            // Any stored string other than the three known ones falls back to MEDIUM.
            preferencesManager.aiDifficulty.collect { difficulty ->
                _aiDifficulty.value = when(difficulty) {
                    "easy" -> AIDifficulty.EASY
                    "medium" -> AIDifficulty.MEDIUM
                    "hard" -> AIDifficulty.HARD
                    else -> AIDifficulty.MEDIUM
                }
            }
        }
        
        viewModelScope.launch {
            preferencesManager.themeMode.collect { mode ->
                _themeMode.value = mode
            }
        }
    }
    
    fun startGame(mode: GameMode, startingPlayer: Player = Player.X) {
        // A move still pending from the previous board must not land on the new one.
        aiJob?.cancel()
        // A job cancelled during its delay never reaches the line that clears the flag, so the
        // flag is cleared here.
        _isAIThinking.value = false
        _gameMode.value = mode
        _board.value = List(9) { null }
        _gameState.value = GameState.Playing(startingPlayer)
        
        // If AI mode and AI starts, make first move
        if (mode == GameMode.VS_AI && startingPlayer == Player.O) {
            makeAIMove()
        }
    }
    
    /**
     * Ignores the tap when no game is running, the cell is taken or the AI is thinking. Callers
     * must pass 0 to 8, or the list index throws.
     */
    fun makeMove(position: Int) {
        val currentState = _gameState.value
        
        if (currentState !is GameState.Playing) return
        if (_board.value[position] != null) return
        if (_isAIThinking.value) return
        
        // Make player move
        val newBoard = _board.value.toMutableList()
        newBoard[position] = currentState.currentPlayer
        _board.value = newBoard
        
        // Check game end
        val endState = checkGameEnd(currentState.currentPlayer)
        if (endState != null) {
            _gameState.value = endState
            updateStatistics(endState)
            return
        }
        
        // Switch player
        val nextPlayer = currentState.currentPlayer.other()
        _gameState.value = GameState.Playing(nextPlayer)
        
        // If AI mode and it's AI's turn, make AI move
        if (_gameMode.value == GameMode.VS_AI && nextPlayer == Player.O) {
            makeAIMove()
        }
    }
    
    /**
     * In this mode the AI always plays O and hands the turn back to X.
     */
    private fun makeAIMove() {
        aiJob = viewModelScope.launch {
            _isAIThinking.value = true
            
            // Short delay before the AI moves
            delay(500)
            
            // Reads the board after the 500 ms delay, then writes the returned index without
            // checking it, so it relies on getBestMove returning an empty cell.
            val bestMove = ai.getBestMove(_board.value, Player.O, _aiDifficulty.value)
            
            val newBoard = _board.value.toMutableList()
            newBoard[bestMove] = Player.O
            _board.value = newBoard
            
            // Cleared before the end check, so the flag is false whether the game continues or
            // ends.
            _isAIThinking.value = false
            
            // Check game end
            val endState = checkGameEnd(Player.O)
            if (endState != null) {
                _gameState.value = endState
                updateStatistics(endState)
            } else {
                _gameState.value = GameState.Playing(Player.X)
            }
        }
    }
    
    /**
     * Only lastPlayer's lines are tested, because only the player who just moved can have
     * completed one. The win check comes first, so a ninth mark that also completes a line yields
     * Won rather than Draw.
     */
    private fun checkGameEnd(lastPlayer: Player): GameState? {
        // Check wins
        for (pattern in WinPatterns.patterns) {
            if (pattern.all { _board.value[it] == lastPlayer }) {
                return GameState.Won(lastPlayer, pattern)
            }
        }
        
        // Check draw
        if (_board.value.all { it != null }) {
            return GameState.Draw
        }
        
        return null
    }
    
    /**
     * VS_PLAYER wins count per mark. In the other mode, X is counted as the human and O as the AI.
     */
    private fun updateStatistics(endState: GameState) {
        viewModelScope.launch {
            // Starts from the latest collected statistics and writes the result both locally and
            // to storage.
            var stats = _statistics.value
            
            when (endState) {
                is GameState.Won -> {
                    if (_gameMode.value == GameMode.VS_PLAYER) {
                        stats = when (endState.winner) {
                            Player.X -> stats.copy(playerXWins = stats.playerXWins + 1)
                            Player.O -> stats.copy(playerOWins = stats.playerOWins + 1)
                        }
                    } else {
                        stats = when (endState.winner) {
                            Player.X -> stats.copy(playerWins = stats.playerWins + 1)
                            Player.O -> stats.copy(aiWins = stats.aiWins + 1)
                        }
                    }
                }
                is GameState.Draw -> {
                    stats = stats.copy(draws = stats.draws + 1)
                }
                else -> {}
            }
            
            _statistics.value = stats
            preferencesManager.updateStatistics(stats)
        }
    }
    
    fun resetGame() {
        // Restarts in the same mode. If a game is running, the player whose turn it is starts the
        // new game; otherwise X starts. For example, in VS_AI with Playing(O), the AI makes the
        // first move.
        val currentPlayer = when (val state = _gameState.value) {
            is GameState.Playing -> state.currentPlayer
            else -> Player.X
        }
        startGame(_gameMode.value, currentPlayer)
    }
    
    fun resetStatistics() {
        viewModelScope.launch {
            preferencesManager.resetStatistics()
            // Zeroes the local copy after storage is cleared, so the UI does not wait for the
            // collector.
            _statistics.value = GameStatistics()
        }
    }
    
    fun setSoundEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferencesManager.setSoundEnabled(enabled)
        }
    }
    
    fun setVibrationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferencesManager.setVibrationEnabled(enabled)
        }
    }
    
    fun setAIDifficulty(difficulty: AIDifficulty) {
        viewModelScope.launch {
            // These strings must match the ones parsed in loadPreferences, or a saved level reads
            // back as MEDIUM.
            val difficultyString = when(difficulty) {
                AIDifficulty.EASY -> "easy"
                AIDifficulty.MEDIUM -> "medium"
                AIDifficulty.HARD -> "hard"
            }
            preferencesManager.setAIDifficulty(difficultyString)
        }
    }
    
    fun setThemeMode(mode: String) {
        viewModelScope.launch {
            // The mode string is stored unchecked, and the local value starts as "system" until
            // the collector emits.
            preferencesManager.setThemeMode(mode)
        }
    }
}
