package com.ralmelin.tictactoe.navigation

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmelin.tictactoe.profile.ProfileState
import com.ralmelin.tictactoe.themes.GameThemes
import com.ralmelin.tictactoe.ui.screens.GameScreen
import com.ralmelin.tictactoe.ui.screens.HomeScreen
import com.ralmelin.tictactoe.ui.screens.HubScreen
import com.ralmelin.tictactoe.ui.screens.LanLobbyScreen
import com.ralmelin.tictactoe.ui.screens.OnlineLobbyScreen
import com.ralmelin.tictactoe.ui.screens.PassPlaySetupScreen
import com.ralmelin.tictactoe.ui.screens.ProfileScreen
import com.ralmelin.tictactoe.ui.screens.ThemesScreen
import com.ralmelin.tictactoe.ui.theme.TicTacToeTheme

/**
 * The single root composable. Collects the profile + resolves the active theme into the Compose
 * theme, pushes the theme's sound (enable + pitch) into the engine, and runs the in-app screen
 * stack (back button pops). The profile is collected via collectAsStateWithLifecycle and flows
 * into every screen.
 */
@Composable
fun AppRoot(container: AppContainer) {
    // Until the repository emits, a default ProfileState drives the theme and settings, so the
    // first frame can show default values.
    val profile by container.profileRepo.profile.collectAsStateWithLifecycle(initialValue = ProfileState())
    val theme = GameThemes.byId(profile.themeId)

    // Keep the sound engine's enabled flag and pitch in sync with the settings and the theme.
    LaunchedEffect(theme, profile.settings.sound) {
        container.sound.enabled = profile.settings.sound
        container.sound.pitch = theme.soundPitch
    }

    // Adapt the system bars to the theme: a light theme gets light transparent bars with dark
    // content, a dark theme gets dark transparent bars. Re-runs whenever the theme's lightness changes.
    val context = LocalContext.current
    val isLight = theme.isLight
    // Keyed on lightness alone, so switching between two light themes does not reapply the bars;
    // if the context is not a ComponentActivity nothing is applied.
    LaunchedEffect(isLight) {
        (context as? ComponentActivity)?.enableEdgeToEdge(
            statusBarStyle = if (isLight) {
                // Both scrims are transparent; the light style gives dark bar icons over the theme
                // background.
                SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
            } else {
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            },
            navigationBarStyle = if (isLight) {
                SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
            } else {
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            },
        )
    }

    TicTacToeTheme(theme) {
        // The stack starts as just Home and is held with remember, not saved state, so it resets
        // to Home if the activity is recreated.
        val stack = remember { mutableStateOf<List<Screen>>(listOf(Screen.Home)) }
        // Back is taken over only while something sits above Home; at the root this handler is
        // disabled and the press goes on to the activity.
        BackHandler(enabled = stack.value.size > 1) { stack.popScreen() }

        // Screen transitions: a short horizontal slide + fade in, fade out. When reducedMotion is
        // on in the settings, this degrades to a plain crossfade with no lateral translation.
        val reducedMotion = profile.settings.reducedMotion
        AnimatedContent(
            targetState = stack.value.last(),
            transitionSpec = {
                if (reducedMotion) {
                    // Otherwise the new screen enters from a sixth of its width to the right, e.g.
                    // 180 px on a 1080 px wide container.
                    fadeIn() togetherWith fadeOut()
                } else {
                    (slideInHorizontally { it / 6 } + fadeIn()) togetherWith fadeOut()
                }
            },
            label = "nav",
        ) { screen ->
            when (screen) {
                // Opening the game goes to the hub with its default mode; onOpenHub passes a
                // chosen one.
                Screen.Home -> HomeScreen(
                    container = container,
                    profile = profile,
                    onPlay = { stack.push(Screen.Hub()) },
                    onQuickMode = { mode -> stack.push(Screen.Hub(mode)) },
                    onProfile = { stack.push(Screen.Profile) },
                    onThemes = { stack.push(Screen.Themes) },
                )
                is Screen.Hub -> HubScreen(
                    container = container,
                    profile = profile,
                    initialMode = screen.initialMode,
                    onBack = { stack.popScreen() },
                    onStartGame = { config -> stack.push(Screen.Game(config)) },
                    onPassPlaySetup = { variant -> stack.push(Screen.PassPlaySetup(variant)) },
                    onLanLobby = { variant -> stack.push(Screen.LanLobby(variant)) },
                    onOnlineLobby = { variant -> stack.push(Screen.OnlineLobby(variant)) },
                    onThemes = { stack.push(Screen.Themes) },
                )
                is Screen.PassPlaySetup -> PassPlaySetupScreen(
                    profile = profile,
                    variant = screen.variant,
                    onBack = { stack.popScreen() },
                    onStart = { config -> stack.push(Screen.Game(config)) },
                )
                is Screen.LanLobby -> LanLobbyScreen(
                    container = container,
                    profile = profile,
                    variant = screen.variant,
                    onBack = { stack.popScreen() },
                    onMatched = { config, role -> stack.push(Screen.Game(config, role)) },
                )
                is Screen.OnlineLobby -> OnlineLobbyScreen(
                    container = container,
                    profile = profile,
                    variant = screen.variant,
                    onBack = { stack.popScreen() },
                    onMatched = { config, role -> stack.push(Screen.Game(config, role)) },
                )
                is Screen.Game -> GameScreen(
                    container = container,
                    profile = profile,
                    config = screen.config,
                    netRole = screen.netRole,
                    onExit = { stack.popScreen() },
                    onHome = { stack.popToHome() },
                )
                Screen.Profile -> ProfileScreen(
                    container = container,
                    profile = profile,
                    onBack = { stack.popScreen() },
                )
                Screen.Themes -> ThemesScreen(
                    container = container,
                    profile = profile,
                    onBack = { stack.popScreen() },
                )
            }
        }
    }
}

/**
 * No duplicate check: pushing a screen already on the stack adds another entry that needs its own
 * back press.
 */
private fun MutableState<List<Screen>>.push(s: Screen) { value = value + s }
/**
 * The size guard keeps Home at the bottom, so the stack is never empty and last() in
 * AnimatedContent cannot throw; a pop on a one-entry stack does nothing.
 */
private fun MutableState<List<Screen>>.popScreen() { if (value.size > 1) value = value.dropLast(1) }
/**
 * Home (from a finished game) drops every screen, including the lobby or setup that led to the game, and leaves only
 * Home.
 */
private fun MutableState<List<Screen>>.popToHome() { value = listOf(Screen.Home) }
