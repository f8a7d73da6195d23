/*
 * A foreground service that watches the phone's call state and, when a call ends, reads the newest
 * call log number, asks the server for that number's active tone and plays it. State changes come
 * either from a registered TelephonyCallback or PhoneStateListener, or as an int extra in the
 * start intent; both paths lead to playOtherPartysTone. The lookup runs in an IO coroutine and
 * switches to the main thread to build the single MediaPlayer kept in mediaPlayer, which is
 * released on completion, error or destroy. If the server has no tone for the number, the user's
 * own active tone is played instead, and lastProcessedCallLogId stops one call log entry being
 * used twice.
 */
package com.ixderex.callcuttone.callflow

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat

import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.diagnostics.DiagnosticLogger
import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.network.AudioUrlResolver

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallDetectionService : Service() {

    companion object {
        private const val TAG = "CallDetectionService"
        /**
         * Key of an int extra holding a TelephonyManager call state; a missing extra reads as -1,
         * which onStartCommand treats as nothing relayed.
         */
        const val EXTRA_RELAYED_STATE = "relayed_state"
        private const val ONGOING_CHANNEL_ID = "call_detection_status"
        private const val ONGOING_NOTIFICATION_ID = 1001
    }

    private var telephonyManager: TelephonyManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    private var telephonyCallback: TelephonyCallback? = null

    /**
     * The IO dispatcher suits the network and content-provider calls, and SupervisorJob keeps one
     * failed child from cancelling the scope for later lookups.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds only the newest lookup, so it can be cancelled when another call ends or when the
     * service is destroyed.
     */
    private var lookupJob: Job? = null
    /**
     * Set on OFFHOOK and cleared on IDLE, so a call that only rang (RINGING then IDLE) never
     * triggers a lookup through the listener path.
     */
    private var callWasConnected = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Starts at -1, so the first call log entry read is accepted unless its id is also -1.
     */
    private var lastProcessedCallLogId: Long = -1L

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, before the relayed state is handled, and reposts the same
        // notification id each time.
        startForeground(ONGOING_NOTIFICATION_ID, buildOngoingNotification())
        startListening()

        // Also handle call state relayed from the broadcast receiver.
        val relayedState = intent?.getIntExtra(EXTRA_RELAYED_STATE, -1)
        // relayedState is null when the intent is null, as happens when the system restarts a
        // sticky service, and -1 when the extra is absent.
        if (relayedState != null && relayedState != -1) {
            DiagnosticLogger.d(this, TAG, "Processing relayed state from broadcast receiver: $relayedState")
            // A relayed IDLE plays without checking callWasConnected. It also clears the flag, so
            // an IDLE arriving afterwards from the listener does not start a second lookup.
            if (relayedState == TelephonyManager.CALL_STATE_IDLE) {
                callWasConnected = false
                playOtherPartysTone()
            } else {
                handleStateChange(relayedState)
            }
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Unregistering first stops new state changes from launching lookups; then the pending lookup
     * is cancelled and the player is released.
     */
    override fun onDestroy() {
        stopListening()
        lookupJob?.cancel()
        stopCurrentPlayback()
        super.onDestroy()
    }

    /**
     * RINGING only gets logged. For example, OFFHOOK then IDLE plays once, while a second IDLE
     * with no OFFHOOK in between plays nothing.
     */
    private fun handleStateChange(state: Int) {
        val stateName = when (state) {
            TelephonyManager.CALL_STATE_IDLE -> "IDLE"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            else -> "UNKNOWN($state)"
        }
        DiagnosticLogger.d(this, TAG, "State changed: $stateName")
        when (state) {
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                callWasConnected = true
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                if (callWasConnected) {
                    callWasConnected = false
                    playOtherPartysTone()
                }
            }
        }
    }

    private fun startListening() {
        // onStartCommand calls this on every start; the one registered listener serves them all.
        if (telephonyCallback != null || phoneStateListener != null) return
        // With no TelephonyManager both listener fields stay null, so the next onStartCommand
        // tries to register again.
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        telephonyManager = tm

        try {
            // On API 31 and later the callback runs on mainExecutor, so handleStateChange and
            // callWasConnected are only touched on the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        handleStateChange(state)
                    }
                }
                tm.registerTelephonyCallback(mainExecutor, callback)
                telephonyCallback = callback
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        handleStateChange(state)
                    }
                }
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                phoneStateListener = listener
            }
        } catch (e: SecurityException) {
            DiagnosticLogger.e(
                this,
                TAG,
                "Failed to register call state listener (SecurityException): ${e.message}. " +
                    "Call detection will not work on this device until this is resolved.",
                e
            )
        }
    }

    /**
     * Only onDestroy calls this, so the fields are left set; a missing telephonyManager means
     * nothing was ever registered.
     */
    private fun stopListening() {
        val tm = telephonyManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback?.let { tm.unregisterTelephonyCallback(it) }
        } else {
            @Suppress("DEPRECATION")
            phoneStateListener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
    }

    private fun playOtherPartysTone() {
        // Cancelling during the 700 ms delay drops the earlier lookup, so two call endings close
        // together give one lookup.
        lookupJob?.cancel()
        lookupJob = serviceScope.launch {
            // The pause comes before the call log query; cancellation at this point ends the
            // coroutine before any query or request.
            delay(700)

            val rawNumber = getLastCallNumber()
            DiagnosticLogger.d(this@CallDetectionService, TAG, "Other party's number from call log (raw): $rawNumber")

            if (rawNumber.isNullOrBlank()) {
                DiagnosticLogger.w(this@CallDetectionService, TAG, "No number found in call log — stopping here.")
                return@launch
            }

            // Only digits are sent. For example, "+1 (555) 010-2000" becomes "15550102000", with
            // the plus sign dropped.
            val cleanedNumber = rawNumber.filter { it.isDigit() }
            DiagnosticLogger.d(this@CallDetectionService, TAG, "Other party's number (cleaned for request): $cleanedNumber")
            if (cleanedNumber.isBlank()) {
                DiagnosticLogger.w(this@CallDetectionService, TAG, "Number had no digits after cleaning — stopping here.")
                return@launch
            }

            val sessionManager = SessionManager(applicationContext)
            val token = sessionManager.getToken()
            if (token == null) {
                DiagnosticLogger.w(this@CallDetectionService, TAG, "No auth token available — is the user logged in?")
                return@launch
            }

            try {
                // The token travels in a bearer Authorization header, and the cleaned number is
                // the lookup key.
                val response = ApiConfig.apiService.getActiveToneByPhone("Bearer $token", cleanedNumber)
                val body = response.body()
                DiagnosticLogger.d(this@CallDetectionService, TAG, "Lookup response: httpCode=${response.code()} found=${body?.found} name=${body?.callerName} hasTone=${body?.activeTone != null}")

                // All four conditions must hold to play the other party's tone; a non-2xx code,
                // empty body or missing tone falls back to the user's own tone. A thrown exception
                // goes to the catch and skips the fallback.
                if (response.isSuccessful && body != null && body.found && body.activeTone != null) {
                    // withContext returns once playback setup has started, because preparation is
                    // asynchronous, so the event below fires while the tone may still be loading.
                    withContext(Dispatchers.Main) { playToneDirect(body.activeTone.fileUrl, body.activeTone.name, body.callerName ?: "Unknown") }
                    // Also hands the tone to the app, which shows the recipient-side screen.
                    CallFlowTrigger.fire(CallFlowEvent.RecipientSide(body.callerName ?: "Unknown", body.activeTone))
                } else {
                    DiagnosticLogger.w(
                        this@CallDetectionService, TAG,
                        "Other party not found / no active tone — this number isn't a registered user with a matching phone number and active tone. Falling back to playing this user's own active tone instead, so the feature still audibly confirms it's working."
                    )
                    playOwnActiveToneAsFallback()
                }
            } catch (e: Exception) {
                DiagnosticLogger.e(this@CallDetectionService, TAG, "Lookup call failed: ${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }

    /**
     * Runs inside the lookup coroutine, so cancelling lookupJob also cancels this request. It
     * passes a null name, so the log labels the tone without an owner.
     */
    private suspend fun playOwnActiveToneAsFallback() {
        val sessionManager = SessionManager(applicationContext)
        val token = sessionManager.getToken()
        if (token == null) {
            DiagnosticLogger.w(this@CallDetectionService, TAG, "No auth token available for own-tone fallback — is the user logged in?")
            return
        }

        try {
            val response = ApiConfig.apiService.getCurrentUser("Bearer $token")
            val activeTone = response.body()?.activeTone
            DiagnosticLogger.d(this@CallDetectionService, TAG, "Own-tone fallback lookup: httpCode=${response.code()} hasTone=${activeTone != null}")

            if (response.isSuccessful && activeTone != null) {
                withContext(Dispatchers.Main) { playToneDirect(activeTone.fileUrl, activeTone.name, null) }
            } else {
                DiagnosticLogger.w(this@CallDetectionService, TAG, "No own active tone set either — nothing to play.")
            }
        } catch (e: Exception) {
            DiagnosticLogger.e(this@CallDetectionService, TAG, "Own-tone fallback lookup failed: ${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    private fun playToneDirect(fileUrl: String, toneName: String, otherPartyName: String?) {
        // Only one player exists at a time. Any earlier tone is released before the new one is
        // built. Runs on the main thread, like the player's callbacks and onDestroy, so they never
        // race over mediaPlayer; a lookup cancelled by onDestroy never gets here.
        stopCurrentPlayback()

        val directUrl = AudioUrlResolver.resolve(fileUrl)
        // With a name "Caller" and tone "Ring" the log reads Caller's "Ring"; with null it reads
        // "Ring".
        val whoseLabel = if (otherPartyName != null) "${otherPartyName}'s \"" else "\""
        DiagnosticLogger.d(this@CallDetectionService, TAG, "Playing directly ($whoseLabel${toneName}\"): $directUrl")

        try {
            MediaPlayer().apply {
                // Stored at once, so the catch below also releases a player whose setup threw.
                mediaPlayer = this
                setDataSource(this@CallDetectionService, Uri.parse(directUrl))
                // start is called only after asynchronous preparation, because prepareAsync below
                // returns before the stream is ready and keeps the main thread free.
                setOnPreparedListener { mp ->
                    DiagnosticLogger.d(this@CallDetectionService, TAG, "Prepared, starting direct playback for $directUrl")
                    mp.start()
                }
                setOnCompletionListener {
                    DiagnosticLogger.d(this@CallDetectionService, TAG, "Direct playback completed for $directUrl")
                    stopCurrentPlayback()
                }
                // Returning true marks the error as handled, so MediaPlayer does not then call the
                // completion listener and release twice.
                setOnErrorListener { _, what, extra ->
                    DiagnosticLogger.e(this@CallDetectionService, TAG, "Direct playback error what=$what extra=$extra for $directUrl")
                    stopCurrentPlayback()
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            DiagnosticLogger.e(this@CallDetectionService, TAG, "Failed to start direct playback: ${e.message}", e)
            stopCurrentPlayback()
        }
    }

    /**
     * stop throws IllegalStateException if the player never reached a started or prepared state;
     * it is swallowed so release still runs. Nulling the field makes repeat calls harmless.
     */
    private fun stopCurrentPlayback() {
        mediaPlayer?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        mediaPlayer = null
    }

    /**
     * Reads the newest entry by DATE descending and returns its number only when its _ID differs
     * from the one used last, recording the new id before returning.
     */
    private fun getLastCallNumber(): String? {
        try {
            val projection = arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER)
            val cursor: Cursor? = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                CallLog.Calls.DATE + " DESC"
            )
            cursor?.use {
                if (it.moveToFirst()) {
                    val idIndex = it.getColumnIndex(CallLog.Calls._ID)
                    val numberIndex = it.getColumnIndex(CallLog.Calls.NUMBER)
                    // getColumnIndex returns -1 for a column that is absent, which here yields
                    // null.
                    if (idIndex >= 0 && numberIndex >= 0) {
                        val callLogId = it.getLong(idIndex)
                        if (callLogId == lastProcessedCallLogId) {
                            DiagnosticLogger.w(this, TAG, "Most recent call log entry (id=$callLogId) is the same one already used before -- nothing genuinely new has been logged since (likely a non-cellular trigger, e.g. WhatsApp, that doesn't write to the call log). Skipping.")
                            return null
                        }
                        lastProcessedCallLogId = callLogId
                        return it.getString(numberIndex)
                    }
                }
            }
        } catch (e: SecurityException) {
            // A missing call-log read permission surfaces here and is reported as null, which the
            // caller treats as no number.
            return null
        }
        return null
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists does not make a duplicate, so calling
        // this on each onCreate is harmless. IMPORTANCE_LOW posts it without sound.
        manager.createNotificationChannel(
            NotificationChannel(
                ONGOING_CHANNEL_ID,
                "Call Detection Status",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    /**
     * setOngoing stops the user from swiping the notification away while the service runs in the
     * foreground.
     */
    private fun buildOngoingNotification(): Notification {
        return NotificationCompat.Builder(this, ONGOING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Kata Tune is active")
            .setContentText("Listening for calls to play the other person's tone when they end.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }
}
