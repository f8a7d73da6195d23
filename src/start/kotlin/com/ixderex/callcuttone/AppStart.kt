/*
 * Runs the app once under Robolectric. It checks for a listening backend, launches the launcher
 * activity, then reads the Compose semantics tree before and after the splash tagline disappears.
 * Output goes only to standard out, and nothing is asserted beyond the waits and the non-null
 * launch intent.
 */
package com.ixderex.callcuttone

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/**
 * The app's start (`mvn -q test -Pstart`, see README): launches MainActivity from its launcher
 * intent in Robolectric, against the backend stand-in (started here unless one already listens),
 * waits past the splash and prints the text on the screen; with Robolectric's native graphics
 * (x86_64) it also saves target/start-screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // A successful connect means some server already holds the port, so a second BackendStub
        // is not started on it.
        val running = runCatching { Socket("localhost", BackendStub.DEFAULT_PORT).close() }.isSuccess
        if (!running) BackendStub().start()
        println("backend stand-in: ${if (running) "already running" else "started"} on localhost:${BackendStub.DEFAULT_PORT}")

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The package manager's launch intent starts MainActivity the way the home screen would.
        // The !! fails the run if the app declares no launcher entry.
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            println("splash: " + screenText())
            // Polls for up to 10 s until no node shows the splash tagline, then lets composition
            // settle before the next screen is read.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("Express yourself, even after the call.").fetchSemanticsNodes().isEmpty()
            }
            compose.waitForIdle()
            println("first screen: " + screenText())
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                scenario.onActivity { activity ->
                    val root = activity.window.decorView.rootView
                    // The bitmap takes the root view's laid-out size, and drawing that root into
                    // it captures the whole window.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val out = File("target/start-screen.png")
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: ${out.absolutePath}")
                }
            }
        }
    }

    /**
     * Walks the unmerged tree depth-first so that each Text entry is read from its own node. The
     * texts come back in tree order, joined by " | ".
     */
    private fun screenText(): String {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts.joinToString(" | ")
    }
}
