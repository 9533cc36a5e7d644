package com.ralmelin.tictactoe

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralmelin.tictactoe.navigation.AppContainer
import com.ralmelin.tictactoe.navigation.AppRoot

/**
 * The container is created in onCreate before setContent, so both AppRoot and onDestroy see the
 * same instance.
 */
class MainActivity : ComponentActivity() {
    private lateinit var container: AppContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installs the splash screen before the activity is created.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A rotation recreates the activity, which runs this line again.
        container = AppContainer(this)
        setContent {
            AppRoot(container)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only drop the LAN transport on a real finish — a configuration change
        // (rotation) also calls onDestroy and must keep the connection alive.
        if (isFinishing) container.nsd.tearDown()
    }
}
