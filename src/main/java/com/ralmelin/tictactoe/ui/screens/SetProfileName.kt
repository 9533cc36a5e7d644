/*
 * Saves a Compose state's current text as the profile name, read when the call runs.
 */
package com.ralmelin.tictactoe.ui.screens

import androidx.compose.runtime.MutableState
import com.ralmelin.tictactoe.navigation.AppContainer

// Small named suspend helpers — coroutine-launch lambdas.

internal suspend fun setProfileName(container: AppContainer, name: MutableState<String>) {
    container.profileRepo.setName(name.value)
}
