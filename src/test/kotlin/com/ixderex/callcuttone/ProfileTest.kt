/*
 * Drives the Profile tab end to end under Robolectric against the in-JVM BackendStub. Each test
 * signs a user in through the real API, launches MainActivity and opens the tab, then checks both
 * the screen text and what the server now reports. setUp resets all shared state through resetAll
 * before every test. openProfile must run before server(), because server() reads the token that
 * openProfile stores. Permission answers and camera or gallery results reach the activity through
 * deliver, which flushes snapshot state so Compose recomposes.
 */
package com.ixderex.callcuttone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.telephony.SubscriptionManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.diagnostics.DiagnosticLogger
import com.ixderex.callcuttone.network.ApiConfig
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The Profile tab against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The empty rule creates no activity of its own; it attaches to whatever ActivityScenario
     * launches, so each test decides when MainActivity starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val email = "maya@example.com"
    /**
     * Set by openProfile and read by server(), so the account can be queried the way the app sees
     * it.
     */
    private lateinit var token: String
    /**
     * Reassigned on launch and again after recreate, so shadow lookups and dispatched results
     * reach the live instance.
     */
    private lateinit var activity: MainActivity

    /**
     * Nullable so that tearDown can skip closing when a test never launched the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = resetAll()

    @After
    fun tearDown() {
        scenario?.close()
    }

    /**
     * The profile is filled in on the server before launch, so the greeting shows the full name.
     * Waiting for the greeting and then for the email ensures the tab has loaded the account
     * before any assertion. Passing phone = null leaves the number unset.
     */
    private fun openProfile(fullName: String = "Maya Otieno", phone: String? = "254712345678") {
        token = signIn(email, fullName, phone)
        scenario = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { activity = it } }
        compose.waitForText("Hi, $fullName")
        click("Profile")
        compose.waitForText(email)
    }

    /**
     * Hands the activity a result as the system would. In Robolectric, Compose's GlobalSnapshotManager
     * stays bound to the first test's main dispatcher, so state a result writes (outside input and
     * composition) is applied here, as that manager does on a device.
     */
    private fun deliver(result: () -> Unit) {
        result()
        Snapshot.sendApplyNotifications()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Reads the account straight from the API with the stored token, bypassing the UI; the !!
     * fails the test if the server refuses the token.
     */
    private fun server() = runBlocking { ApiConfig.apiService.getCurrentUser("Bearer $token").body()!! }

    /**
     * Replaces the text rather than appending to it, so the prefilled name is overwritten. It
     * expects exactly one editable field on screen, because onNode throws when several nodes
     * match.
     */
    private fun editName(name: String) = compose.onNode(hasSetTextAction()).performTextReplacement(name)

    /**
     * Encodes a 4×4 RGB image as a valid PNG with ImageIO, so that any decoding the app does on
     * the photo succeeds.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** The avatar is the screen's only clickable without a label. */
    private fun avatar() = compose.onNode(hasClickAction() and !hasText("", substring = true))

    @Test
    fun profileShowsTheAccountEditsTheNameAndLogsOut() {
        openProfile()
        compose.onAllNodesWithText("Maya Otieno").assertCountEquals(2) // header and Full Name row
        compose.onAllNodesWithText(email).assertCountEquals(2)
        compose.onNodeWithText("254712345678").assertExists()

        // Index 0 is the Full Name row's Edit button; the phone tests use index 1.
        compose.onAllNodesWithText("Edit")[0].performClick()
        editName("Maya O.")
        // Cancel must discard the typed text: both nodes still show the saved name, and reopening
        // the editor prefills that saved name again.
        click("Cancel")
        compose.onAllNodesWithText("Maya Otieno").assertCountEquals(2)
        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.onNode(hasSetTextAction()).assert(hasText("Maya Otieno"))
        editName("Maya Achieng")
        click("Save")
        // Polls because the save is a network round trip; a count of two means both the header and
        // the Full Name row picked up the new name.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Maya Achieng").fetchSemanticsNodes().size == 2 }
        // Confirms that the name reached the server, not only the local screen state.
        assertEquals("Maya Achieng", server().fullName)

        // The dialog is identified by its heading and its approval line, and Close must dismiss it
        // before the version text is checked.
        click("IP Protected")
        compose.onNodeWithText("Intellectual Property Protection").assertExists()
        compose.onNodeWithText("CAK Approval: CA/LCS/1205/CSP/01193/Vol.1").assertExists()
        click("Close")
        compose.onNodeWithText("Version 1.0 (build 1)").assertExists()

        click("Log Out")
        compose.waitForText("Enter your email")
        // Log Out also removes the stored token, so a fresh SessionManager reads back null.
        assertNull(runBlocking { SessionManager(app).getToken() })
    }

    @Test
    fun blankNameAndARefusedSaveShowTheirErrors() {
        openProfile()
        compose.onAllNodesWithText("Edit")[0].performClick()
        // A whitespace-only name is refused before any request is made, so its error can be
        // asserted at once without waiting.
        editName("   ")
        click("Save")
        compose.onNodeWithText("Please enter your name.").assertExists()

        stub.reset() // the server no longer knows the session's token: it answers 401
        editName("Maya Achieng")
        click("Save")
        compose.waitForText("Failed to save profile. Please try again.")
        // onNodeWithText needs a single match, so the old name now appears exactly once, in the
        // header, while the editor still holds the new text.
        compose.onNodeWithText("Maya Otieno").assertExists() // the header keeps the saved name
    }

    @Test
    fun phoneEditListsTheSimNumbersWithTheSavedOneSelected() {
        // Both phone permissions are granted up front, so the editor reads the SIM numbers without
        // showing a permission prompt.
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        val sims = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        // Creates two active subscriptions with ids 1 and 2, the ids that the setPhoneNumber calls
        // below use.
        sims.setActiveSubscriptionInfoList((1..2).map { SubscriptionInfoBuilder.newBuilder().setId(it).buildSubscriptionInfo() })
        sims.setPhoneNumber(1, "+44 7700 900123")
        sims.setPhoneNumber(2, "+254 712 345 678") // the saved 254712345678, written another way
        // Launched only after the SIMs are configured, so the editor sees them the first time it
        // opens.
        openProfile()

        // Index 1 is the phone row's Edit button.
        compose.onAllNodesWithText("Edit")[1].performClick()
        compose.onNodeWithText("Choose your number").assertExists()
        val radios = compose.onAllNodes(isSelectable())
        radios.assertCountEquals(2)
        radios[0].assertIsNotSelected()
        // The second radio is selected, which shows that the saved number is matched to the SIM
        // even though the SIM writes it with a plus and spaces.
        radios[1].assertIsSelected()
        click("+44 7700 900123")
        // The collection queries the tree again on each index access, so it reflects the selection
        // that the click just moved.
        radios[0].assertIsSelected()
        click("Save")
        // The editor closes once the save (and the local copy of the name) is done.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Choose your number").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("+44 7700 900123")
        // The server stores the chosen SIM number exactly as the SIM shows it, plus and spaces
        // included.
        assertEquals("+44 7700 900123", server().phoneNumber)
    }

    @Test
    fun phoneEditWithoutPermissionsTakesANumberTypedForTheChosenCountry() {
        openProfile(phone = null)
        // With no number saved, the phone row shows its not-set hint.
        compose.onNodeWithText("Not set — needed for the recipient call-tone feature").assertExists()
        compose.onAllNodesWithText("Edit")[1].performClick()
        // Records the permission request that the Edit tap started; its request code has to be
        // echoed back for the activity to route the answer.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS), asked.requestedPermissions)
        // Refuses both permissions, one result per requested name.
        deliver { activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED }) }

        compose.waitForText("Couldn't detect your number automatically — please enter it manually.")
        // The country button first shows its default code; choosing the Kenya entry switches the
        // prefix to +254.
        click("+234")
        click("Kenya (+254)")
        compose.onNode(hasSetTextAction()).performTextInput("71234567")
        // With eight digits typed Save stays disabled, and the ninth digit enables it.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("8")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        // The stored number is the country code joined to the typed digits, with no plus and no
        // spaces.
        compose.waitForText("254712345678")
        assertEquals("254712345678", server().phoneNumber)
    }

    @Test
    fun photoFromCameraOrGalleryOnlySetsTheInMemoryPreview() {
        openProfile()
        val shadow = shadowOf(activity)
        avatar().performClick()
        click("Take photo")
        // The camera permission is requested only after Take photo is tapped.
        val asked = shadow.lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // The permission is granted in the shadow before the result is delivered, so any later
        // permission check agrees with the answer.
        grant(Manifest.permission.CAMERA)
        deliver { activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        // Once permission is granted, the activity starts the capture intent for a result.
        val capture = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture target is a FileProvider Uri under the images path; its last segment names
        // the cache file that the test then fills.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content://com.ixderex.callcuttone.fileprovider/images", output.toString().substringBeforeLast('/'))
        File(app.cacheDir, "images/${output.lastPathSegment}").writeBytes(png()) // what the camera app writes
        // Returns RESULT_OK with an empty Intent, because the image is already in the EXTRA_OUTPUT
        // file.
        deliver { shadow.receiveResult(capture, Activity.RESULT_OK, Intent()) }
        // The avatar now shows the photo, found by its content description.
        compose.onNodeWithContentDescription("Profile photo").assertExists()

        // Held in memory only: leaving the tab drops it.
        click("Home")
        click("Profile")
        compose.onNodeWithContentDescription("Profile photo").assertDoesNotExist()

        avatar().performClick()
        click("Choose from gallery")
        val pick = shadow.nextStartedActivityForResult.intent
        // Action and type are compared as one pair, so a failure reports both values.
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val picked = File(app.cacheDir, "picked.png").apply { writeBytes(png()) }
        // The gallery result carries the picked file's Uri as its data.
        deliver { shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        compose.onNodeWithContentDescription("Profile photo").assertExists()

        // The device turns while the camera app is open: its result reaches a recreated activity.
        click("Home")
        click("Profile")
        avatar().performClick()
        click("Take photo")
        // Lets the capture launch finish before the queued intent is read; no permission prompt
        // appears this time, since CAMERA is already granted.
        compose.waitForIdle()
        val again = shadow.nextStartedActivityForResult
        File(app.cacheDir, "images/${again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment}").writeBytes(png())
        // recreate simulates rotation. The activity field is reassigned so that results go to the
        // new instance.
        scenario!!.recreate().onActivity { activity = it }
        // Dispatching by request code through activityResultRegistry reaches the launcher that the
        // new instance registered, which must still know the output file.
        deliver { activity.activityResultRegistry.dispatchResult(again.requestCode, Activity.RESULT_OK, Intent()) }
        // The recreated activity opens on Home, so the test returns to Profile to check that the
        // photo survived.
        compose.waitForText("Hi, Maya Otieno")
        click("Profile")
        compose.waitForText(email)
        compose.onNodeWithContentDescription("Profile photo").assertExists()
    }

    @Test
    fun diagnosticLogIsSharedThroughTheFileProviderAndCleared() {
        // One warning is logged before launch, so the Profile tab reports that the log has
        // entries.
        DiagnosticLogger.w(app, "Test", "lookup failed")
        openProfile()
        compose.onNodeWithText("Has entries — ready to share").assertExists()

        click("Share")
        // Share starts a chooser through a plain startActivity call, not for a result.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.ixderex.callcuttone.fileprovider/diagnostics/diagnostic_log.txt", stream.toString())
        // Reading through the contentResolver proves that the provider resolves the Uri; each
        // entry is written as level/tag: message.
        assertTrue(app.contentResolver.openInputStream(stream)!!.reader().readText().contains("W/Test: lookup failed"))

        click("Clear")
        compose.onNodeWithText("Empty — tap Clear, then reproduce the issue").assertExists()
        assertFalse(DiagnosticLogger.hasContent(app))
        click("Share")
        // With the log empty, Share starts no activity at all.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
