/*
 * Launches MainActivity under Robolectric and walks the call-flow screens by their texts. Every
 * MediaPlayer is recorded as it is created, so each test can check which tone sources played and
 * in what order. The Compose main clock and the main looper are advanced by hand to run the timers
 * and let the shadow player finish its 1 s tone.
 */
package com.ixderex.callcuttone

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ixderex.callcuttone.callflow.CallFlowEvent
import com.ixderex.callcuttone.callflow.CallFlowTrigger
import com.ixderex.callcuttone.network.UserToneResponse
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The expected data source of the tone activated with libraryToneId = 1, compared against the
 * recorded player sources.
 */
private const val GOOD_VIBES = "http://localhost:5234/media/library/1.wav" // library tone 1

/** The simulated call, and the flows a real call starts through CallFlowTrigger. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Filled by the create listener set in setUp, with one entry per MediaPlayer in creation
     * order.
     */
    private val players = mutableListOf<MediaPlayer>()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
    }

    @Before
    fun setUp() {
        resetAll()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /** Starts MainActivity and waits until Home greets the signed-in user (the user is loaded). */
    private fun launchAtHome() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Hi, Maya")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The recipient side's tone ends → "Call ended" → Playback Completed → Done → Home. */
    private fun finishRecipientSideToHome() {
        playToTheEnd()
        compose.waitForText("Call ended")
        // Advancing the Compose clock 1 s lets the call-ended screen move on to the completion
        // screen.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForText("Playback Completed")
        click("Done")
        compose.waitForText("Hi, Maya")
    }

    private fun sources() = players.map { shadowOf(it).sourceUri.toString() }

    /** Lets the playing tone (1 s in the shadow MediaPlayer) run to its end. */
    private fun playToTheEnd() {
        // Idles 100 ms past the 1 s tone length so the completion callback is due when the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        compose.waitForIdle()
    }

    @Test
    fun simulatedCallRunsTheDemoFlowBackToHome() {
        activateTone(signIn("maya@example.com", "Maya"), libraryToneId = 1)
        launchAtHome()
        click("Simulate Call")
        compose.waitForText("Rohan")
        compose.onNodeWithText("00:00").assertExists()
        // Two seconds on the main clock move the call timer from 00:00 to 00:02.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("00:02").assertExists()
        click("End")
        compose.waitForText("Call Ended")
        click("Continue")

        compose.waitForText("Caller Side")
        compose.onNodeWithText("Good Vibes").assertExists()
        // Exactly one player exists so far: the caller side played the active tone once.
        assertEquals(listOf(GOOD_VIBES), sources())
        playToTheEnd()

        compose.waitForText("Rohan's Cut-Tone") // the demo's other party plays the same tone
        // A second player with the same source shows the recipient side started its own playback.
        assertEquals(listOf(GOOD_VIBES, GOOD_VIBES), sources())
        finishRecipientSideToHome()
    }

    @Test
    fun simulateCallWithoutActiveToneStaysHome() {
        signIn("maya@example.com", "Maya")
        launchAtHome()
        click("Simulate Call")
        compose.waitForIdle()
        // Without an active tone the call screen never opens, so its label is absent and Home
        // remains.
        compose.onNodeWithText("Outgoing / Incoming").assertDoesNotExist()
        compose.onNodeWithText("Hi, Maya").assertExists()
    }

    @Test
    fun callEndedIntentRunsTheCallerSideOnceAndTimesOutToCompleted() {
        activateTone(signIn("maya@example.com", "Maya"), libraryToneId = 1)
        // The tone never gets ready: only the 15 s safety timeout ends the caller side.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, -1) }
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CALL_ENDED_FLOW, true)
        ).also { scenario = it }
        compose.waitForText("Call Ended")
        // This route opens the call-ended screen directly, so no event is left pending in
        // CallFlowTrigger.
        assertNull(CallFlowTrigger.event.value)
        lateinit var tones: ToneViewModel
        scenario.onActivity { tones = ViewModelProvider(it)[ToneViewModel::class.java] }
        compose.waitUntil(10_000) { // Continue reads the user's tone: wait for its fetch to land
            shadowOf(Looper.getMainLooper()).idle()
            tones.currentUser.value != null
        }
        click("Continue")
        compose.waitForText("Caller Side")
        assertEquals(listOf(GOOD_VIBES), sources())
        // At 14 s the caller side is still shown. Another 1.1 s crosses the 15 s timeout.
        compose.mainClock.advanceTimeBy(14_000)
        compose.onNodeWithText("Caller Side").assertExists()
        compose.mainClock.advanceTimeBy(1_100)
        compose.waitForText("Playback Completed")
        click("Done")
        compose.waitForText("Hi, Maya")
    }

    @Test
    fun recipientSideEventPlaysThatCallersToneOnce() {
        signIn("maya@example.com", "Maya")
        launchAtHome()
        val tone = UserToneResponse(7, "Haha LOL", "/media/library/2.wav", 4.1, "Library", "Approved", submittedAt = "2025-01-01T00:00:00Z")
        // Fires the event while Home is showing, as the service does after a real call.
        CallFlowTrigger.fire(CallFlowEvent.RecipientSide("Asha", tone))
        compose.waitForText("Asha's Cut-Tone")
        compose.onNodeWithText("Haha LOL").assertExists()
        // The event is consumed once it is shown, so it cannot start the flow a second time.
        assertNull(CallFlowTrigger.event.value)
        // The tone's relative media path has been resolved against the server base into a full
        // source URL.
        assertEquals(listOf("http://localhost:5234/media/library/2.wav"), sources())
        finishRecipientSideToHome()
    }
}
