/*
 * Launches MainActivity under Robolectric against a local RelayStandIn, lets the main looper run,
 * then reports the screen in two forms: the text of every semantics node and a PNG of the decor
 * view. The relay URL reaches the app through the tictactoe.relay system property, so it has to be
 * set before the activity is built. findCompose locates the Compose root under the decor view, and
 * texts walks that root's unmerged semantics tree.
 */
package com.ralmelin.tictactoe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralmelin.tictactoe.stubs.RelayStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`): runs
 * MainActivity in Robolectric with the relay stand-in on 127.0.0.1, prints the screen's texts and saves
 * target/start.png. Surefire's default pattern does not match this name, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        RelayStandIn().use { relay ->
            System.setProperty("tictactoe.relay", relay.url)
            // setup() takes the activity through create, start and resume, so the window has
            // content once the looper is idled.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Twenty idles of 100 ms move the paused main looper's clock two seconds in all, so
            // posted and delayed work such as the relay connection runs before the screen is read.
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
            val root = activity.window.decorView
            val compose = findCompose(root) ?: error("no Compose view")
            println("RELAY: ${relay.url}")
            println("SCREEN: " + texts(compose.semanticsOwner.unmergedRootSemanticsNode))
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // produce real pixels.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT: target/start.png")
        }
    }

    /**
     * Depth-first search returning the first view that implements ViewRootForTest; a leaf that
     * isn't one ends its branch with null, and a tree without one gives null.
     */
    private fun findCompose(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findCompose(g.getChildAt(it)) } }

    /**
     * Text values come first, then EditableText, then the children in order, so a parent's strings
     * precede its descendants'; a node with neither adds nothing.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            n.children.flatMap { texts(it) }
}
