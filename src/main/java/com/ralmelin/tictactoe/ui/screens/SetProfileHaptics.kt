/*
 * Passes the haptics on/off flag to the profile repository's setter.
 */
package com.ralmelin.tictactoe.ui.screens

import com.ralmelin.tictactoe.navigation.AppContainer

internal suspend fun setProfileHaptics(container: AppContainer, enabled: Boolean) {
    container.profileRepo.setHaptics(enabled)
}
