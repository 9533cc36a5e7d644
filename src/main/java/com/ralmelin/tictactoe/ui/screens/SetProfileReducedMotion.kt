/*
 * Passes the reduced-motion flag to the profile repository's setter, suspending meanwhile.
 */
package com.ralmelin.tictactoe.ui.screens

import com.ralmelin.tictactoe.navigation.AppContainer

internal suspend fun setProfileReducedMotion(container: AppContainer, enabled: Boolean) {
    container.profileRepo.setReducedMotion(enabled)
}
