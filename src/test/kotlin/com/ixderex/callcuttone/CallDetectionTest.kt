/*
 * Drives CallDetectionService through Robolectric's shadow TelephonyManager and a fake call-log
 * provider registered under CallLog.AUTHORITY. Outcomes are checked through the diagnostic log
 * file and CallFlowTrigger. Each test changes a call state, then polls the main looper until an
 * expected log line appears. The service controller is kept in a field so @After destroys it.
 */
package com.ixderex.callcuttone

import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import com.ixderex.callcuttone.callflow.CallDetectionService
import com.ixderex.callcuttone.callflow.CallFlowEvent
import com.ixderex.callcuttone.callflow.CallFlowTrigger
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.diagnostics.DiagnosticLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The device's call log: rows of (id, number, date), answered in the order the query asks for. */
class CallLogProvider : ContentProvider() {
    /**
     * Rows are (id, number, date), and add gives the nth row id n and date 1000·n, so the second
     * add is (2, number, 2000). The list is synchronized because the test thread adds rows while
     * the service queries them from a background coroutine.
     */
    private val rows = java.util.Collections.synchronizedList(mutableListOf<Triple<Long, String, Long>>())

    /** Logs a call newer than every earlier one. */
    fun add(number: String) { rows += Triple(rows.size + 1L, number, 1_000L * (rows.size + 1)) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        // A null projection returns all three columns. A requested column outside these three maps
        // to null in every row.
        val columns = projection ?: arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE)
        // Only the exact sort "date DESC" reorders the rows. Any other order returns insertion
        // order, which is also oldest first because dates grow with each add.
        val ordered = if (sortOrder == "${CallLog.Calls.DATE} DESC") rows.sortedByDescending { it.third } else rows.toList()
        return MatrixCursor(columns).apply {
            ordered.forEach { (id, number, date) ->
                addRow(columns.map { mapOf(CallLog.Calls._ID to id, CallLog.Calls.NUMBER to number, CallLog.Calls.DATE to date)[it] })
            }
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** CallDetectionService and the PHONE_STATE receiver that relays to it. */
@RunWith(RobolectricTestRunner::class)
class CallDetectionTest {
    private lateinit var callLog: CallLogProvider

    @Before
    fun setUp() {
        resetAll()
        grant(*phonePermissions)
        callLog = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    }

    private var started: ServiceController<CallDetectionService>? = null

    @After
    fun stopService() { started?.destroy() }

    private fun startService(): ServiceController<CallDetectionService> =
        Robolectric.buildService(CallDetectionService::class.java).create().startCommand(0, 1).also { started = it }

    /** What PhoneStateReceiver hands the service for an ended call. */
    private fun relayIdle(controller: ServiceController<CallDetectionService>) {
        // Uses start id 2 so the relay arrives as a second command on the same service instance.
        controller.withIntent(Intent().putExtra(CallDetectionService.EXTRA_RELAYED_STATE, TelephonyManager.CALL_STATE_IDLE)).startCommand(0, 2)
    }

    private fun log() = DiagnosticLogger.getFile(app).takeIf { it.exists() }?.readText().orEmpty()

    /** Polls (the lookup runs on Dispatchers.IO after 700 ms) until a condition holds. */
    private fun <T> await(what: String, value: () -> T?): T {
        // 200 rounds of 50 ms give about 10 s. Idling the main looper first runs any main-thread
        // work the service has posted.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        // fail is declared to return Unit, so the throw ends the function with Nothing to satisfy
        // the return type T. It is never reached, because fail throws first.
        fail("Never saw: $what\n--- diagnostic log ---\n${log()}")
        throw AssertionError()
    }

    /**
     * Yields the whole log only once it contains the line, which ends the poll.
     */
    private fun awaitLog(line: String) = await(line) { log().takeIf { line in it } }

    @Test
    fun endedCallPlaysTheOtherPartysToneAndHandsItToTheApp() {
        activateTone(signIn("asha@example.com", "Asha", "0712 345 678"), libraryToneId = 2)
        activateTone(signIn("maya@example.com", "Maya"), libraryToneId = 1)
        // This later add has date 2000 against 1000, so it is the newest entry, and the
        // cleaned-number assert below expects its digits.
        callLog.add("+1 555 0100")
        callLog.add("+254 712 345 678")

        val service = startService().get()
        // Starting the service has already put it in the foreground with this notification.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Kata Tune is active", notification.extras.getString(Notification.EXTRA_TITLE))

        val telephony = shadowOf(service.getSystemService(TelephonyManager::class.java))
        // Off-hook followed by idle models an answered call that has ended.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)

        awaitLog("Prepared, starting direct playback for http://localhost:5234/media/library/2.wav")
        val log = log()
        // Cleaning keeps only the digits, so the spaces and plus sign of the logged number are
        // gone.
        assertTrue(log, "Other party's number (cleaned for request): 254712345678" in log)
        assertTrue(log, "Playing directly (Asha's \"Haha LOL\")" in log)
        // The event is fired from the lookup's IO coroutine once the main-thread playback setup returns.
        val event = await("the RecipientSide event") { CallFlowTrigger.event.value as? CallFlowEvent.RecipientSide }
        assertEquals("Asha" to "Haha LOL", event.callerName to event.tone.name)
    }

    @Test
    fun relayedCallEndWithAnUnknownNumberPlaysTheUsersOwnTone() {
        activateTone(signIn("maya@example.com", "Maya"), libraryToneId = 1)
        callLog.add("0733 000 111")
        val controller = startService()
        // A relayed idle with no earlier off-hook still ends a call here. The logged number
        // matches no user with a tone, so the user's own tone is expected.
        relayIdle(controller)

        awaitLog("Playing directly (\"Good Vibes\"): http://localhost:5234/media/library/1.wav")
        assertTrue("Other party not found / no active tone" in log())
        // Falling back to the user's own tone fires no event for the app.
        assertNull(CallFlowTrigger.event.value)

        // Two start commands, one call-state listener: none is left firing once the service stops.
        val telephony = shadowOf(controller.get().getSystemService(TelephonyManager::class.java))
        // Cleared so that @After does not destroy the service a second time.
        controller.destroy().also { started = null }
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(log(), "State changed: RINGING" in log())
    }

    @Test
    fun eachDeadEndStopsWithItsLogLine() {
        // The user is signed in with no active tone. Each step below leaves state the next one
        // relies on, so their order matters.
        signIn("maya@example.com", "Maya")
        val service = startService().get()
        val telephony = shadowOf(service.getSystemService(TelephonyManager::class.java))

        // A call that rang and was never answered plays nothing.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Sleeps past the 700 ms lookup delay, so any lookup that had started would already have
        // logged.
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("State changed: IDLE" in log())
        assertFalse(log(), "call log" in log())

        fun endCall(expected: String) {
            // Clearing first makes awaitLog match only the lines from this call.
            DiagnosticLogger.clear(app)
            telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
            awaitLog(expected)
        }
        endCall("No number found in call log — stopping here.")
        callLog.add("Private")
        endCall("Number had no digits after cleaning — stopping here.")
        // No new row is added, so the newest entry is still id 1 from the previous call.
        endCall("Most recent call log entry (id=1) is the same one already used before")
        // A fresh row with digits passes the earlier checks, but no user matches it and this user
        // never activated a tone.
        callLog.add("0733 000 111")
        endCall("No own active tone set either — nothing to play.")
        // Another fresh row, but with the session cleared the run now reaches the token check.
        callLog.add("0733 000 222")
        runBlocking { SessionManager(app).clearSession() }
        endCall("No auth token available — is the user logged in?")
    }

    @Test
    fun receiverRelaysThePhoneStateOnlyWhileDetectionIsEnabled() {
        val offhook = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
        // Before detection is enabled, the receiver must start no service.
        app.sendBroadcast(offhook)
        shadowOf(Looper.getMainLooper()).idle() // delivers it to PhoneStateReceiver
        Thread.sleep(1_000) // its coroutine reads the setting on Dispatchers.IO
        assertNull(shadowOf(app).nextStartedService)

        runBlocking { SessionManager(app).setCallDetectionEnabled(true) }
        app.sendBroadcast(offhook)
        // The relay turns the broadcast's off-hook string extra into the TelephonyManager integer
        // state.
        val relayed = await("a relayed start of CallDetectionService") { shadowOf(app).nextStartedService }
        assertEquals(CallDetectionService::class.java.name, relayed.component?.className)
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, relayed.getIntExtra(CallDetectionService.EXTRA_RELAYED_STATE, -1))
    }
}
