/*
 * Shared helpers for the Robolectric UI tests. They provide a lazily started in-JVM backend stub,
 * the current Application, a per-test reset, sign-in through the app's real API client, permission
 * answering and a text wait. resetAll must run before each test, because the stub, the session
 * store, the log and several static caches all outlive a single test. signIn reads the one-time
 * code back from the stub with codeFor, which only works after sendOtp has made the stub issue
 * one.
 */
package com.ixderex.callcuttone

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.ixderex.callcuttone.callflow.CallFlowTrigger
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.diagnostics.DiagnosticLogger
import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.network.SendOtpRequest
import com.ixderex.callcuttone.network.SetActiveToneRequest
import com.ixderex.callcuttone.network.UpdateProfileRequest
import com.ixderex.callcuttone.network.VerifyOtpRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.BackendStub

/** The backend stand-in, run in this JVM on the port the app calls (ApiConfig.LOCAL_URL). */
val stub: BackendStub by lazy { BackendStub().start() }

/**
 * A getter, so each access returns the current test's Application; Robolectric creates a fresh one
 * for every test.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Fresh state for a test: no session, no call-flow event, an empty stand-in and an empty log. */
fun resetAll() {
    // The first touch of stub also starts it, through lazy.
    stub.reset()
    runBlocking { SessionManager(app).clearSession() }
    CallFlowTrigger.consume()
    DiagnosticLogger.clear(app)
    // Compose applies state written outside composition through a loop that GlobalSnapshotManager
    // starts once per JVM, on the first test's main looper; Robolectric resets that looper between
    // tests, so each test starts the loop afresh on its own.
    for (flag in listOf("started", "sent")) {
        // Both private flags are reset by reflection. If either field is renamed or changes type,
        // forName, getDeclaredField or the cast throws, and every test then fails in setup.
        Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager").getDeclaredField(flag)
            .apply { isAccessible = true }.let { (it.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false) }
    }
    // FileProvider keeps each authority's roots in a static cache, but every test has its own data dir.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    // Every media source "plays" for a second in Robolectric's MediaPlayer.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
}

/**
 * Changes only the shadow's permission state; no result is delivered to any activity.
 */
fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

val phonePermissions = arrayOf(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
    Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS,
)

/**
 * Signs a user in at the stand-in through the app's own ApiService and stores the session as
 * AuthViewModel does; returns the token.
 */
fun signIn(email: String, fullName: String? = null, phone: String? = null): String = runBlocking {
    // Uses the app's own ApiService, so requests share the app's base URL and serialization.
    val api = ApiConfig.apiService
    assertTrue(api.sendOtp(SendOtpRequest(email)).isSuccessful)
    // codeFor returns the code the stub issued for this email; the !! fails if sendOtp registered
    // none.
    val auth = api.verifyOtp(VerifyOtpRequest(email, stub.codeFor(email)!!)).body()!!
    // Storing the token is what makes MainActivity start already signed in.
    SessionManager(app).saveSession(auth.token!!, auth.userId!!, email)
    // The profile is updated only when a name is given, so fullName = null leaves the account
    // without a profile; phone may be null.
    if (fullName != null) api.updateProfile("Bearer ${auth.token}", UpdateProfileRequest(fullName, phone))
    auth.token!!
}

/**
 * Answers the activity's newest runtime-permission request as the system does: a result for the
 * permission dialog the activity started, granting or refusing all it asked for.
 */
fun answerPermissionRequest(activity: Activity, granted: Boolean) {
    val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
    // The shadow state is updated first, so later checkSelfPermission calls agree with the
    // dialog's answer.
    if (granted) grant(*permissions) else shadowOf(app).denyPermissions(*permissions)
    // Drains every queued started-for-result activity until generateSequence hits null and keeps
    // the last permission dialog; last throws if there was none.
    val dialog = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .last { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // The result carries the permission names and one code per name, which is what the
    // RequestMultiplePermissions contract parses.
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
}

/**
 * Polls until at least one node shows the text (a substring match when asked), and fails once
 * timeoutMs has passed.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000, substring: Boolean = false) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Makes library tone [libraryToneId] the active tone of the user holding [token] (ApiService). */
fun activateTone(token: String, libraryToneId: Int) = runBlocking {
    // The request names a library tone by LibraryToneId, and the call must succeed.
    assertTrue(ApiConfig.apiService.setActiveTone("Bearer $token", SetActiveToneRequest(LibraryToneId = libraryToneId)).isSuccessful)
}
