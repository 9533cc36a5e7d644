/*
 * Creates one ProfileRepository, SoundManager and NsdHelper for each AppContainer instance.
 */
package com.ralmelin.tictactoe.navigation

import android.content.Context
import com.ralmelin.tictactoe.audio.SoundManager
import com.ralmelin.tictactoe.net.NsdHelper
import com.ralmelin.tictactoe.profile.ProfileRepository

/** Hand-rolled DI container holding app-wide dependencies. */
class AppContainer(context: Context) {
    /**
     * Both context-taking dependencies get the application context, so they hold no reference to a
     * shorter-lived context passed in by the caller.
     */
    val profileRepo = ProfileRepository(context.applicationContext)
    val sound = SoundManager()
    val nsd = NsdHelper(context.applicationContext)
}
