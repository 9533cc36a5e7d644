/*
 * Wires the app's three screens (home, game and settings) into one navigation graph that starts at
 * home and shares a single GameViewModel. Home buttons start a game in the view model first and
 * then navigate to the game route with the mode as an argument. The game destination reads that
 * mode back and collects the view model's flows. Settings reads and writes preferences through the
 * same view model, and each back action pops the back stack.
 */
package com.ralmelin.tictactoe.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralmelin.tictactoe.data.GameMode
import com.ralmelin.tictactoe.data.Player
import com.ralmelin.tictactoe.ui.screens.GameScreen
import com.ralmelin.tictactoe.ui.screens.HomeScreen
import com.ralmelin.tictactoe.ui.screens.SettingsScreen
import com.ralmelin.tictactoe.viewmodel.GameViewModel

/**
 * The view model is obtained outside NavHost, so every destination uses the same instance and game
 * state survives moving between screens; callers may also pass their own controller or view model.
 */
@Composable
fun TicTacToeNavigation(
    navController: NavHostController = rememberNavController(),
    viewModel: GameViewModel = viewModel()
) {
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route
    ) {
        composable(Screen.Home.route) {
            // startGame is called before navigate, so the view model already holds the new game
            // when the game screen starts collecting its state.
            HomeScreen(
                onPlayVsPlayer = {
                    viewModel.startGame(GameMode.VS_PLAYER, Player.X)
                    navController.navigate(Screen.Game.createRoute(GameMode.VS_PLAYER))
                },
                onPlayVsAI = {
                    viewModel.startGame(GameMode.VS_AI, Player.X)
                    navController.navigate(Screen.Game.createRoute(GameMode.VS_AI))
                },
                onSettings = {
                    navController.navigate(Screen.Settings.route)
                }
            )
        }

        composable(
            route = Screen.Game.route,
            arguments = listOf(
                navArgument("mode") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val board by viewModel.board.collectAsState()
            val gameState by viewModel.gameState.collectAsState()
            val statistics by viewModel.statistics.collectAsState()
            val isAIThinking by viewModel.isAIThinking.collectAsState()
            // A missing argument falls back to VS_PLAYER, while a string that names no GameMode
            // makes valueOf throw IllegalArgumentException; for example, "VS_AI" maps to
            // GameMode.VS_AI.
            val modeString = backStackEntry.arguments?.getString("mode")
            val mode = modeString?.let { GameMode.valueOf(it) } ?: GameMode.VS_PLAYER

            // onNewGame and onReset both call resetGame, so the two actions behave identically
            // here.
            GameScreen(
                board = board,
                gameState = gameState,
                gameMode = mode,
                statistics = statistics,
                isAIThinking = isAIThinking,
                onMove = { index -> viewModel.makeMove(index) },
                onNewGame = { viewModel.resetGame() },
                onBack = { navController.popBackStack() },
                onReset = { viewModel.resetGame() }
            )
        }

        composable(Screen.Settings.route) {
            val soundEnabled by viewModel.soundEnabled.collectAsState()
            val vibrationEnabled by viewModel.vibrationEnabled.collectAsState()
            val aiDifficulty by viewModel.aiDifficulty.collectAsState()
            val themeMode by viewModel.themeMode.collectAsState()
            // Changes made here go to the shared view model, so they apply to later games without
            // extra wiring.
            SettingsScreen(
                soundEnabled = soundEnabled,
                vibrationEnabled = vibrationEnabled,
                aiDifficulty = aiDifficulty,
                themeMode = themeMode,
                onSoundToggle = { viewModel.setSoundEnabled(it) },
                onVibrationToggle = { viewModel.setVibrationEnabled(it) },
                onDifficultyChange = { viewModel.setAIDifficulty(it) },
                onThemeChange = { viewModel.setThemeMode(it) },
                onResetStats = { viewModel.resetStatistics() },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
