/*
 * Passes the avatar string unchanged to the profile repository's setter.
 */
package com.ralmelin.tictactoe.ui.screens

import com.ralmelin.tictactoe.navigation.AppContainer

internal suspend fun setProfileAvatar(container: AppContainer, avatar: String) {
    container.profileRepo.setAvatar(avatar)
}
