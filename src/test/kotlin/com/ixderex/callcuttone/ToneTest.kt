/*
 * Exercises the tone screens through MainActivity under Robolectric, with each test signed in
 * fresh as a user whose profile already has a name and a number. Media is faked with Robolectric
 * shadows: lengthOf registers a duration for a content Uri, trackOf gives that Uri one audio
 * track, and pick answers the GetContent picker with it, so openTrim can reach the trim screen
 * without real files. submitted creates tones straight through the API and, when a status is
 * given, posts an admin review to the stub, so My Tones has pending, approved and rejected
 * entries. Library and trending tones are present in the stub with no setup.
 */
package com.ixderex.callcuttone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.network.UserToneResponse
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The tone screens: Home, Library, Preview, Record, Upload, Trim and save, My Tones and its details. */
@RunWith(RobolectricTestRunner::class)
class ToneTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * tearDown checks isInitialized because some tests fail before they launch anything.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var token: String

    @Before
    fun setUp() {
        resetAll()
        // A name is set so that Home greets the user and every test can wait on that greeting.
        token = signIn("ana@example.com", "Ana", "+15550001111")
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
    }

    // ---- helpers ----

    private fun launchHome() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Hi, Ana")
    }

    /**
     * Looked up through onActivity on each access, so it always returns the current instance.
     */
    private val activity: MainActivity
        get() { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }

    private fun node(text: String) = compose.onNodeWithText(text)
    private fun tap(text: String) = node(text).performClick()
    private fun gone(text: String) = node(text).assertDoesNotExist()
    /**
     * Polls until no node shows the text; useful where a list reloads asynchronously.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Requiring a click action tells the tab apart from a screen title with the same text.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * Goes through the same dispatcher that system back uses, then idles so the callbacks and the
     * recomposition run.
     */
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }

    /** The round play/stop button inside the row (or screen part) titled [title]. */
    private fun playIn(title: String) = compose.onNode(hasClickAction() and hasAnyAncestor(hasText(title)))
    /**
     * While a tone plays, the button's text is no longer Play.
     */
    private fun SemanticsNodeInteraction.assertPlaying(playing: Boolean) =
        assert(if (playing) !hasText("Play") else hasText("Play"))

    /**
     * The first click starts playback and the second stops it; the node is queried again between
     * the clicks.
     */
    private fun playStop(title: String) {
        playIn(title).performClick().assertPlaying(true)
        playIn(title).performClick().assertPlaying(false)
    }

    /**
     * A fixed 200-byte pattern used both as the extractor's sample and as the upload body, so
     * downloads can be compared byte for byte.
     */
    private val sample = ByteArray(200) { (it * 7).toByte() }

    /** A device file the picker can return: its length reads as [durationMs]. */
    private fun lengthOf(uri: String, durationMs: Long) = ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")

    /** Gives the file one audio track of [sample], one sample at time 0. */
    private fun trackOf(uri: String) = ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(uri), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), sample)

    /**
     * A file needs both a duration and a track: the upload screen reads the length, and trimming
     * reads the track.
     */
    private fun audioAt(uri: String, durationMs: Long) { lengthOf(uri, durationMs); trackOf(uri) }

    /** Taps Select File and answers the GetContent picker with [uri]. */
    private fun pick(uri: String) {
        // Each tap queues a new GetContent request, which is answered with RESULT_OK and the Uri
        // as data.
        tap("Select File")
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // Idles so the screen has read the picked file before the next assertion.
        compose.waitForIdle()
    }

    /** Home → Upload → [uri] picked → Continue → trim screen. */
    private fun openTrim(uri: String) {
        tap("Upload")
        compose.waitForText("Select File")
        pick(uri)
        tap("Continue")
        compose.waitForText("Adjust your tone")
    }

    /** Submits a tone at the stand-in as the signed-in user, then reviews it when [status] is given. */
    private fun submitted(name: String, status: String? = null, reason: String? = null): UserToneResponse {
        // Builds a multipart upload with a fixed duration of 4.0 and a source of Recorded, as the
        // signed-in user.
        val tone = runBlocking {
            ApiConfig.apiService.recordOrUploadTone(
                "Bearer $token", MultipartBody.Part.createFormData("file", "t.m4a", sample.toRequestBody()),
                name.toRequestBody(), "4.0".toRequestBody(), "Recorded".toRequestBody(),
            ).body()!!
        }
        if (status != null) {
            // The reason is URL-encoded because it can contain spaces, as in Too loud.
            val query = "status=$status" + (reason?.let { "&reason=" + URLEncoder.encode(it, "UTF-8") } ?: "")
            // Posts the review to the stub's admin endpoint with status and reason in the query
            // and no body, and requires a 200 answer.
            val c = URL("${ApiConfig.BASE_URL}api/Admin/review/${tone.userToneId}?$query").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            assertEquals(200, c.responseCode)
        }
        return tone
    }

    private fun openMyTones() {
        launchHome()
        tab("My Tones")
        // The All chip marks My Tones as loaded.
        compose.waitForText("All")
    }

    // ---- 6. Home ----

    @Test
    fun homeGreetsAndPlaysTrendingTonesAndOpensPreview() {
        launchHome()
        node("No active tone yet — pick one below or make your own.").assertExists()
        compose.waitForText("Good Vibes")
        playStop("Good Vibes")
        tap("Simulate Call") // no active tone: nothing happens
        node("Trending Tones").assertExists()
        tap("Good Vibes")
        compose.waitForText("Set as Active Tone")
        // The preview shows the duration from the library data, with one decimal place.
        node("3.6 sec").assertExists()
    }

    @Test
    fun homeButtonsAndTabsLeadToTheirScreens() {
        launchHome()
        // Each back returns to Home, and the Trending Tones check afterwards confirms it.
        tap("Record"); compose.waitForText("Record Tone"); back()
        tap("Upload"); compose.waitForText("Upload Tone"); back()
        node("Trending Tones").assertExists()
        tab("Library"); compose.waitForText("Search tones")
        tab("My Tones"); compose.waitForText("No tones here yet.")
        // ACCOUNT is a section heading on the Profile tab.
        tab("Profile"); compose.waitForText("ACCOUNT")
        tab("Home"); compose.waitForText("Trending Tones")
    }

    @Test
    fun logOutClearsTheSessionAndShowsTheEmailStep() {
        launchHome()
        tap("Log Out")
        compose.waitForText("Enter your email")
        assertNull(runBlocking { SessionManager(app).getToken() })
    }

    @Test
    fun backTwiceOnHomeExits() {
        launchHome()
        back()
        // The first back only shows a toast and keeps the activity; the second one finishes it.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    // ---- 7. Library, 8. Preview ----

    @Test
    fun libraryFiltersByCategoryAndSearchPlaysAndOpensPreview() {
        launchHome()
        tab("Library")
        compose.waitForText("Romantic")
        node("Good Vibes").assertExists()
        // The category chip narrows the list, hiding tones from other categories.
        tap("Romantic")
        node("Take Care").assertExists(); gone("Good Vibes")
        // The upper-case query still matches, so search ignores case, and it applies on top of the
        // category filter.
        compose.onNode(hasSetTextAction()).performTextInput("MISS")
        node("Miss You Already").assertExists(); gone("Take Care")
        playStop("Miss You Already")
        tap("Miss You Already")
        compose.waitForText("Set as Active Tone")
        node("6.0 sec").assertExists()
    }

    @Test
    fun previewSetsTheActiveToneShownOnHome() {
        launchHome()
        tab("Library")
        compose.waitForText("Take Care")
        tap("Take Care")
        compose.waitForText("Set as Active Tone")
        // Tapping Play starts the preview, which removes the Play label.
        tap("Play"); gone("Play")
        tap("Set as Active Tone")
        compose.waitForText("Trending Tones")
        // The active tone appears as text without a click action, separate from its clickable row
        // in the trending list.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Take Care") and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        gone("No active tone yet — pick one below or make your own.")
        val plays = compose.onAllNodes(hasText("Play")).fetchSemanticsNodes().size
        compose.onAllNodes(hasText("Play")).onFirst().performClick() // the active tone's, above the list
        // The first Play belongs to the active tone, so starting it removes exactly one Play
        // label.
        assertEquals(plays - 1, compose.onAllNodes(hasText("Play")).fetchSemanticsNodes().size)
        // The server also reports the chosen library tone as active.
        assertEquals("Take Care", runBlocking { ApiConfig.apiService.getCurrentUser("Bearer $token").body()!!.activeTone!!.name })
        tap("Simulate Call") // with an active tone the demo call starts
        compose.waitForText("Outgoing / Incoming")
    }

    // ---- 9. Record ----

    @Test
    fun recordAsksForTheMicrophoneExplainsARefusalAndStartsOnAGrant() {
        launchHome()
        tap("Record"); compose.waitForText("Rec")
        // Each Rec tap starts a new microphone request, which is answered through the permission
        // dialog's result.
        fun answer(granted: Boolean) {
            tap("Rec")
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
            answerPermissionRequest(activity, granted)
            compose.waitForIdle()
        }
        answer(granted = false)
        node("Microphone permission is needed to record a tone.").assertExists()
        node("Tap to start recording").assertExists()
        answer(granted = true)
        node("Recording… tap to pause").assertExists()
        gone("Microphone permission is needed to record a tone.")
    }

    @Test
    fun recordCountsOnlyRecordedSecondsAndStopsFromThreeToTrim() {
        // Granting up front means Rec starts recording without a prompt.
        grant(Manifest.permission.RECORD_AUDIO)
        launchHome()
        tap("Record"); compose.waitForText("Rec")
        tap("Rec")
        node("Recording… tap to pause").assertExists()
        // The test clock is advanced by hand; 2.1 s of recording shows as 00:02, and Stop stays
        // disabled below three seconds.
        compose.mainClock.advanceTimeBy(2_100)
        node("00:02 / 10:00").assertExists()
        node("Stop").assertIsNotEnabled()
        tap("Pause")
        node("Paused — tap to resume").assertExists()
        // Five seconds spent paused add nothing to the count.
        compose.mainClock.advanceTimeBy(5_000)
        node("00:02 / 10:00").assertExists()
        tap("Rec")
        // Another 1.1 s makes 3.2 s recorded, which shows as 00:03 and enables Stop.
        compose.mainClock.advanceTimeBy(1_100)
        node("00:03 / 10:00").assertExists()
        node("Stop").assertIsEnabled().performClick()
        compose.waitForText("Adjust your tone")
    }

    // ---- 10. Upload ----

    @Test
    fun uploadRejectsAnUnreadableFileAndContinuesWithAReadableOne() {
        launchHome()
        // Only beat.mp3 gets metadata, so the notes.txt pick cannot be read.
        audioAt("content://docs/audio/beat.mp3", 4_500)
        tap("Upload"); compose.waitForText("Select File")
        pick("content://docs/audio/notes.txt")
        node("Couldn't read that file — please pick a valid audio file.").assertExists()
        gone("Continue")
        pick("content://docs/audio/beat.mp3")
        gone("Couldn't read that file — please pick a valid audio file.")
        node("beat.mp3").assertExists()
        // A length of 4,500 ms shows as 4 sec.
        node("4 sec").assertExists()
        tap("Continue")
        compose.waitForText("Adjust your tone")
    }

    // ---- 11. Trim and save ----

    @Test
    fun trimSavesTheChosenWindowAndUploadsItAsPending() {
        launchHome()
        audioAt("content://docs/audio/beat.mp3", 25_000)
        openTrim("content://docs/audio/beat.mp3")
        node("10.00 sec").assertExists() // at most 10 s of the 25 s file
        tap("Play"); gone("Play") // preview of the picked file
        tap("Save Tone")
        // Saving without a name is refused on the screen before any upload.
        node("Please name your tone.").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("My Beat")
        tap("Save Tone")
        // After the save the app moves to My Tones with the tone pending; the longer timeout
        // covers both trimming and uploading.
        compose.waitForText("PENDING", 15_000) // on My Tones
        node("My Beat").assertExists()
        val tone = runBlocking { ApiConfig.apiService.getMyTones("Bearer $token").body()!! }.single()
        // The server records the source as Uploaded and the status as Pending.
        assertEquals(listOf("My Beat", "Uploaded", "Pending"), listOf(tone.name, tone.source, tone.status))
        // The stored duration is the trimmed window, not the file's 25 s.
        assertEquals(10.0, tone.durationSec, 0.001)
        // fileUrl is a path starting with a slash, so the base URL loses its trailing slash before
        // the two are joined.
        assertArrayEquals(sample, URL(ApiConfig.BASE_URL.trimEnd('/') + tone.fileUrl).readBytes())
    }

    @Test
    fun trimHandlesKeepTheToneBetweenThreeAndTenSeconds() {
        launchHome()
        audioAt("content://docs/audio/beat.mp3", 25_000)
        openTrim("content://docs/audio/beat.mp3")
        // The track lies 24 dp below the title, as wide as it, 80 dp high; its handles start at 0 and 0.4.
        val title = node("Adjust your tone").fetchSemanticsNode().boundsInRoot
        val left = title.left
        // The track's width is the root width minus the title's left margin, taken once on each
        // side.
        val width = compose.onRoot().fetchSemanticsNode().boundsInRoot.width - 2 * left
        // 64 dp below the title means the 24 dp gap plus 40 dp, which is the middle of the 80 dp
        // track.
        val y = title.bottom + with(compose.density) { 64.dp.toPx() }
        fun drag(fromFraction: Float, toX: Float) =
            compose.onRoot().performTouchInput { swipe(Offset(left + fromFraction * width, y), Offset(toX, y)) }
        drag(0f, left + width) // start handle as far right as it goes: 3 s before the end
        node("3.00 sec").assertExists()
        // With the start at 7 s (the end of 10 s minus 3), dragging the end handle from 0.4 to the
        // right edge stops at 17 s (7 + 10).
        drag(0.4f, left + width) // end handle as far right as it goes: 10 s after the start
        node("10.00 sec").assertExists()
        // 00:17:00 is the end time after that clamp.
        node("00:17:00").assertExists()
    }

    @Test
    fun trimReportsAFailedTrimTheServersRefusalAndAnExpiredSession() {
        launchHome()
        val file = "content://docs/audio/silence.mp3" // its length reads, but it holds no audio track
        lengthOf(file, 5_000)
        openTrim(file)
        compose.onNode(hasSetTextAction()).performTextInput("My Beat")
        tap("Save Tone")
        // Without a track, trimming fails, and the error appears before any upload.
        compose.waitForText("Couldn't process that audio. Please try a different file.")
        // Adding the track lets the trim succeed, so the next save reaches the server.
        trackOf(file)
        stub.reset() // the server no longer knows the session's token
        tap("Save Tone")
        // The server's raw error body is shown as the message.
        compose.waitForText("{\"success\":false,\"message\":\"Unknown or missing token.\"}", 15_000)
        // Clearing the stored session makes the save stop before the request, with the
        // session-expired message, while the trim screen stays open.
        runBlocking { SessionManager(app).clearSession() }
        tap("Save Tone")
        compose.waitForText("Session expired. Please log in again.", 15_000)
        node("Adjust your tone").assertExists()
    }

    // ---- 12. My Tones, 13–15. details ----

    @Test
    fun myTonesFiltersThroughTheServerAndPlays() {
        submitted("Waiting One")
        submitted("Good One", "Approved")
        submitted("Bad One", "Rejected", "Too loud")
        openMyTones()
        compose.waitForText("Bad One")
        listOf("Waiting One", "Good One").forEach { node(it).assertExists() }
        // Each chip filters through the server. waitGone polls for the other tones to vanish,
        // because the list reloads asynchronously.
        for ((chip, shown) in listOf("Pending" to "Waiting One", "Approved" to "Good One", "Rejected" to "Bad One")) {
            tap(chip)
            listOf("Waiting One", "Good One", "Bad One").filter { it != shown }.forEach { waitGone(it) }
            node(shown).assertExists()
        }
        // Plays and stops a tone while the Rejected filter is still active.
        playStop("Bad One")
    }

    @Test
    fun pendingDetailShowsWhenItWasSubmitted() {
        val tone = submitted("Waiting One")
        openMyTones()
        compose.waitForText("Waiting One")
        tap("Waiting One")
        compose.waitForText("Under Review")
        // The submittedAt string from the API is shown verbatim.
        node(tone.submittedAt).assertExists()
    }

    @Test
    fun approvedDetailSharesAndSetsTheToneActive() {
        val tone = submitted("Good One", "Approved")
        openMyTones()
        compose.waitForText("Good One")
        tap("Good One")
        compose.waitForText("Approved!")
        tap("Play"); gone("Play")
        tap("Share Tone")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text names the tone in quotes.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Good One\""))
        tap("Set as Active Tone")
        compose.waitForText("Trending Tones")
        compose.waitForText("Good One")
        // The active tone is now the user's own tone, identified by userToneId.
        assertEquals(tone.userToneId, runBlocking { ApiConfig.apiService.getCurrentUser("Bearer $token").body()!!.activeTone!!.userToneId })
    }

    @Test
    fun rejectedDetailShowsTheReasonAndResubmitsByRecording() {
        submitted("Bad One", "Rejected", "Too loud")
        openMyTones()
        compose.waitForText("Bad One")
        tap("Bad One")
        compose.waitForText("Too loud")
        tap("Play"); gone("Play")
        // Resubmitting a rejected tone goes through the Record screen.
        tap("Edit & Resubmit")
        compose.waitForText("Record Tone")
    }
}
