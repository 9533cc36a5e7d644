/*
 * Forwards the chosen first-player rule to the profile repository's setter, suspending until it
 * returns.
 */
package com.ralmelin.tictactoe.ui.screens

import com.ralmelin.tictactoe.data.FirstPlayerRule
import com.ralmelin.tictactoe.navigation.AppContainer

internal suspend fun setFirstPlayerRule(container: AppContainer, rule: FirstPlayerRule) {
    container.profileRepo.setFirstPlayerRule(rule)
}
