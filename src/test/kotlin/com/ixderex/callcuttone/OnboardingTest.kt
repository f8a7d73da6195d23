/*
 * Walks MainActivity's onboarding under Robolectric: permission requests answered through the
 * shadow activity, the battery prompt, the SIM or manual phone number, e-mail, the keypad code and
 * the profile. Helpers chain these steps, so each reach function replays every earlier step from a
 * fresh launch. Codes are read back from stub, and the stored token and the server-side user are
 * checked through SessionManager and ApiConfig.
 */
package com.ixderex.callcuttone

import android.Manifest
import android.content.Context
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ixderex.callcuttone.callflow.CallDetectionService
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Onboarding: launch, phone-number step, e-mail, one-time code, profile setup. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * answer waits for a request object not identical to this one, so a repeated request for the
     * same permission still counts as new.
     */
    private var lastRequest: ShadowActivity.PermissionsRequest? = null

    @Before
    fun setUp() = resetAll()

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Runs block on the activity and hands its result back. The cast is unchecked because result
     * starts out null.
     */
    private fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario!!.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Waits for the app to ask for [permission], then answers as the system dialog would. */
    private fun answer(permission: String, granted: Boolean) {
        compose.waitUntil(5_000) {
            onActivity { shadowOf(it).lastRequestedPermission }.let { it != null && it !== lastRequest }
        }
        onActivity { activity ->
            lastRequest = shadowOf(activity).lastRequestedPermission
            // single() fails unless this request asked for exactly this one permission.
            assertEquals(permission, lastRequest!!.requestedPermissions.single())
            answerPermissionRequest(activity, granted)
        }
    }

    /**
     * Requiring a click action as well avoids plain text nodes that share the label.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun reachNumberEntry() {
        // Granting the phone permissions up front skips their prompts, leaving only the optional
        // battery step before the number step.
        grant(*phonePermissions)
        launch()
        compose.waitForText("One last thing (optional)")
        click("Skip for now")
        // These tests set up no SIM numbers, so the app falls back to manual entry.
        compose.waitForText("Couldn't detect your number automatically — please enter it manually.")
    }

    /** Manual number (Nigeria, the default country: 10 digits) → Continue → e-mail step. */
    private fun reachEmailStep() {
        reachNumberEntry()
        compose.onNode(hasSetTextAction()).performTextInput("8012345678")
        click("Continue")
        compose.waitForText("Enter your email")
    }

    private fun reachOtpStep(email: String) {
        reachEmailStep()
        compose.onNode(hasSetTextAction()).performTextInput(email)
        click("Send OTP")
        compose.waitForText("Verify OTP")
    }

    /**
     * Clicks one keypad key per character, in order.
     */
    private fun typeCode(code: String) = code.forEach { click(it.toString()) }

    private fun storedToken() = runBlocking { SessionManager(app).getToken() }

    @Test
    fun storedSessionGoesFromSplashToHome() {
        signIn("ada@example.com", fullName = "Ada")
        // With the clock frozen, the splash is still showing after 1.4 s. Resuming the clock lets
        // it move on to Home.
        compose.mainClock.autoAdvance = false
        launch()
        compose.mainClock.advanceTimeBy(1_400)
        compose.onNodeWithText("Express yourself, even after the call.").assertExists()
        compose.mainClock.autoAdvance = true
        compose.waitForText("Hi, Ada")
    }

    @Test
    fun deniedPermissionBlocksUntilGrantedThenBatteryPromptAllows() {
        launch()
        // Permissions are asked one at a time in the order below. Refusing the first one shows the
        // blocking screen.
        answer(Manifest.permission.READ_PHONE_STATE, granted = false)
        compose.waitForText("Phone State permission is required")
        // Tapping the help text opens this app's details page in system settings.
        click("If nothing happens when you tap Try Again, open Settings and enable it manually.")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        click("Try Again")
        answer(Manifest.permission.READ_PHONE_STATE, granted = true)
        answer(Manifest.permission.READ_PHONE_NUMBERS, granted = true)
        answer(Manifest.permission.READ_CALL_LOG, granted = true)
        // Notifications are optional: a refusal moves on.
        answer(Manifest.permission.POST_NOTIFICATIONS, granted = false)

        compose.waitForText("One last thing (optional)")
        click("Allow Background Use")
        // Drains the queued results until the battery-optimization request, skipping the
        // permission dialog intents queued ahead of it.
        onActivity { activity ->
            // The permission dialogs were started for a result too.
            val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
            // RESULT_OK reports the exemption as granted, which moves onboarding on to the number
            // step.
            shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        }
        compose.waitForText("What's your number?")
    }

    @Test
    fun simNumbersAreOfferedAndContinueStartsCallDetection() {
        val subscriptions = app.getSystemService(SubscriptionManager::class.java)
        // Two active SIMs with known numbers, so the number step offers both.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo(),
        )
        shadowOf(subscriptions).setPhoneNumber(1, "+254711000111")
        shadowOf(subscriptions).setPhoneNumber(2, "+254722000222")
        grant(*phonePermissions)
        launch()
        compose.waitForText("One last thing (optional)")
        click("Skip for now")
        compose.waitForText("SIM 2")

        click("Continue")
        // Pressing Continue before choosing a number shows this prompt.
        compose.waitForText("Please choose your phone number to continue.")
        click("+254722000222")
        click("Continue")
        compose.waitForText("Enter your email")

        // Choosing a number starts call detection and persists the setting, which the next line
        // polls for.
        assertEquals(CallDetectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.waitUntil(5_000) { runBlocking { SessionManager(app).isCallDetectionEnabled() } }
        val auth = onActivity { ViewModelProvider(it)[AuthViewModel::class.java] }
        // The chosen SIM number is kept as given, plus sign included.
        assertEquals("+254722000222", auth.phoneNumber)
    }

    @Test
    fun manualNumberMustHaveTheCountrysLength() {
        reachNumberEntry()
        click("+234")
        click("Kenya (+254)")
        // Five of Kenya's nine digits show the live count message.
        compose.onNode(hasSetTextAction()).performTextInput("71234")
        compose.waitForText("Kenya numbers are 9 digits — you've entered 5.")
        click("Continue")
        compose.waitForText("Please enter your full 9-digit number.")

        // These digits are appended to the first five, so 712345678 makes nine.
        compose.onNode(hasSetTextAction()).performTextInput("5678")
        click("Continue")
        compose.waitForText("Enter your email")
        // The number is stored as the country code followed by the digits, without a plus: 254 +
        // 712345678.
        assertEquals("254712345678", onActivity { ViewModelProvider(it)[AuthViewModel::class.java] }.phoneNumber)
    }

    @Test
    fun emailStepRejectsABadAddressAndShowsAnUnreachableServer() {
        reachEmailStep()
        compose.onNode(hasSetTextAction()).performTextInput("not-an-address")
        click("Send OTP")
        compose.waitForText("Please enter a valid email address.")
        // No code was issued, so the address was rejected before any request was sent.
        assertNull(stub.codeFor("not-an-address"))

        // Stopping the server turns the next send into a connection failure. The finally block
        // restarts it even if the wait fails, so later tests still have a server.
        stub.stop()
        try {
            // Appended to the rejected text, this gives a valid address.
            compose.onNode(hasSetTextAction()).performTextInput("@example.com")
            click("Send OTP")
            compose.waitForText("Can't reach the server", timeoutMs = 20_000, substring = true)
        } finally {
            stub.start()
        }
    }

    @Test
    fun newUserEntersTheCodeOnTheKeypadAndSetsUpTheProfile() {
        // What the app's HTTP client logs (java.util.logging on this host, the device log on a phone).
        val httpLog = java.util.Collections.synchronizedList(mutableListOf<String>())
        // This is OkHttp's logger name in java.util.logging. The handler collects each message for
        // the asserts below.
        val okHttpLogger = Logger.getLogger("okhttp3.OkHttpClient")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { httpLog += record.message }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLogger.addHandler(handler)
        reachOtpStep("ada@example.com")
        val code = stub.codeFor("ada@example.com")!!
        compose.waitUntil(2_000) { true }
        // The resend countdown shows right after the code is sent.
        compose.onNode(hasText("Resend OTP in", substring = true)).assertExists()

        // Five digits leave Verify disabled, and a sixth enables it.
        typeCode(code.take(5))
        compose.onNode(hasText("Verify") and hasClickAction()).assertIsNotEnabled()
        // The sixth digit always differs from the real one: 9, or 0 when the code ends in 9, so a
        // code ending in 4 gets 9.
        typeCode(if (code.last() == '9') "0" else "9")
        compose.onNode(hasText("Verify") and hasClickAction()).assertIsEnabled()
        click("Verify")
        compose.waitForText("That code is not right or has expired.")
        // A wrong code stores no session token.
        assertNull(storedToken())

        // Backspace removes the wrong digit so the correct last one can be typed.
        click("⌫")
        typeCode(code.last().toString())
        click("Verify")
        compose.waitForText("Set up your profile")
        assertNotNull(storedToken())
        // The handler is removed before the asserts, so later requests cannot add to the list.
        okHttpLogger.removeHandler(handler)
        assertTrue(httpLog.any { "api/Auth/verify-otp" in it })
        // No logged message may contain the code or the issued token. The joined log serves as the
        // failure message.
        assertFalse(httpLog.joinToString("\n"), httpLog.any { code in it || storedToken()!! in it })

        click("Continue")
        // Continue with an empty name is refused.
        compose.waitForText("Please enter your name.")
        compose.onNode(hasSetTextAction()).performTextInput("Ada Lovelace")
        click("Continue")
        compose.waitForText("Hi, Ada Lovelace")
        val me = runBlocking { ApiConfig.apiService.getCurrentUser("Bearer ${storedToken()}").body()!! }
        assertEquals("Ada Lovelace", me.fullName)
        // The manual number was stored with the default country code: 234 + 8012345678.
        assertEquals("2348012345678", me.phoneNumber)
    }

    @Test
    fun returningUserGoesHomeAndBackLeavesTheCodeStep() {
        signIn("grace@example.com", fullName = "Grace")
        // The account stays on the server while the local token is removed, so this e-mail signs
        // in as a returning user.
        runBlocking { SessionManager(app).clearSession() }
        reachOtpStep("grace@example.com")
        // Back from the code step returns to the e-mail step with the address kept, so Send OTP
        // works without retyping.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Enter your email")
        click("Send OTP")
        compose.waitForText("Verify OTP")

        // 31 s on the clock runs out the resend countdown, which turns the label into the Resend
        // OTP button.
        compose.mainClock.advanceTimeBy(31_000)
        compose.waitForText("Resend OTP")
        val first = stub.codeFor("grace@example.com")
        click("Resend OTP")
        // Waits until the server has issued a new code, and that code is typed next.
        compose.waitUntil(5_000) { stub.codeFor("grace@example.com") != first }

        typeCode(stub.codeFor("grace@example.com")!!)
        click("Verify")
        // A returning user skips profile setup and lands on Home.
        compose.waitForText("Hi, Grace")
    }

    @Test
    fun anUnknownTokenIsRefused() {
        runBlocking { SessionManager(app).saveSession("no-such-token", 7, "x@example.com") }
        launch()
        // With a token the server does not know, Home shows the generic greeting.
        compose.waitForText("Hi, there")
        click("My Tones")
        compose.waitForText("Failed to load your tones. Please try again.")
        // The server itself answers 401 for this token.
        assertEquals(401, runBlocking { ApiConfig.apiService.getCurrentUser("Bearer no-such-token").code() })
    }
}
