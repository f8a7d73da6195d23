/*
 * Hosts the whole app as one Compose tree and does navigation by hand: a single remembered Screen
 * value picks which screen composable renders, and each screen's callbacks replace that value to
 * move on. One AuthViewModel and one ToneViewModel are shared by every screen. The tone model's
 * current user supplies the active tone that the call playback screens need. Call events arrive
 * through CallFlowTrigger: an intent extra can fire one before content is set, and an effect keyed
 * on the event switches screens and then consumes it.
 */
package com.ixderex.callcuttone

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixderex.callcuttone.callflow.CallFlowEvent
import com.ixderex.callcuttone.callflow.CallFlowTrigger
import com.ixderex.callcuttone.ui.components.BottomTab
import com.ixderex.callcuttone.ui.screens.ApprovedToneScreen
import com.ixderex.callcuttone.ui.screens.CallEndedScreen
import com.ixderex.callcuttone.ui.screens.CallerSidePlaybackScreen
import com.ixderex.callcuttone.ui.screens.ChoosePhoneNumberScreen
import com.ixderex.callcuttone.ui.screens.DuringCallScreen
import com.ixderex.callcuttone.ui.screens.EnterEmailScreen
import com.ixderex.callcuttone.ui.screens.HomeScreen
import com.ixderex.callcuttone.ui.screens.LibraryScreen
import com.ixderex.callcuttone.ui.screens.MyTonesScreen
import com.ixderex.callcuttone.ui.screens.PendingReviewScreen
import com.ixderex.callcuttone.ui.screens.PlaybackCompletedScreen
import com.ixderex.callcuttone.ui.screens.ProfileScreen
import com.ixderex.callcuttone.ui.screens.ProfileSetupScreen
import com.ixderex.callcuttone.ui.screens.RecipientSidePlaybackScreen
import com.ixderex.callcuttone.ui.screens.RecordToneScreen
import com.ixderex.callcuttone.ui.screens.RejectedToneScreen
import com.ixderex.callcuttone.ui.screens.SplashScreen
import com.ixderex.callcuttone.ui.screens.TonePreviewScreen
import com.ixderex.callcuttone.ui.screens.TrimPreviewScreen
import com.ixderex.callcuttone.ui.screens.UploadToneScreen
import com.ixderex.callcuttone.ui.screens.VerifyOtpScreen
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import com.ixderex.callcuttone.viewmodel.ToneViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Started for a call that just ended: open the caller-side flow.
        if (intent?.getBooleanExtra(EXTRA_OPEN_CALL_ENDED_FLOW, false) == true) {
            // Collecting with collectAsState and no initial value requires a StateFlow, so the
            // fired event is held as the flow's value and is still seen when CallCutToneApp first
            // composes after setContent.
            CallFlowTrigger.fire(CallFlowEvent.CallerSide)
        }
        setContent {
            CallCutToneApp()
        }
    }

    companion object {
        /**
         * The extra is read as a boolean that defaults to false, so an intent without it starts at
         * the normal splash flow.
         */
        const val EXTRA_OPEN_CALL_ENDED_FLOW = "open_call_ended_flow"
    }
}

/**
 * Shown as the caller in the demo DuringCall screen and the demo recipient playback, where no real
 * caller is known.
 */
private const val DEMO_CALLER_NAME = "Rohan"

@Composable
fun CallCutToneApp() {
    // viewModel() with no key returns the instance held by the owning activity, so both models
    // outlive recomposition and every branch below gets the same objects.
    val authViewModel: AuthViewModel = viewModel()
    val toneViewModel: ToneViewModel = viewModel()

    // Kept with remember, not a saver, so it survives recomposition but starts again at Splash
    // whenever the activity is recreated.
    var screen by remember { mutableStateOf<Screen>(Screen.Splash) }

    // The current user's active tone, if any.
    val currentUser by toneViewModel.currentUser.collectAsState()
    // Null both before fetchCurrentUser has produced a user and when the user has no active tone;
    // the playback branches treat both cases the same.
    val activeTone = currentUser?.activeTone

    // Keyed on Unit, so the fetch runs once when this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        toneViewModel.fetchCurrentUser()
    }

    // Navigate on call-flow events and consume each one once handled.
    val callFlowEvent by CallFlowTrigger.event.collectAsState()
    // Re-runs each time the event value changes; consuming it after navigating means a later
    // recomposition does not navigate again, and the null branch makes an absent or cleared event
    // do nothing.
    LaunchedEffect(callFlowEvent) {
        when (val event = callFlowEvent) {
            null -> {}
            is CallFlowEvent.CallerSide -> {
                screen = Screen.RealCallEnded
                CallFlowTrigger.consume()
            }
            is CallFlowEvent.RecipientSide -> {
                // The caller name and tone are copied from the event into the screen, so this path
                // does not depend on the user's own active tone.
                screen = Screen.RealRecipientPlayback(
                    callerName = event.callerName,
                    tone = event.tone
                )
                CallFlowTrigger.consume()
            }
        }
    }

    // Maps each bottom tab to its top-level screen and is passed by reference to every tab-bearing
    // screen, so all of them switch tabs the same way.
    fun onTabSelected(tab: BottomTab) {
        screen = when (tab) {
            BottomTab.Home -> Screen.Home
            BottomTab.Library -> Screen.Library
            BottomTab.MyTones -> Screen.MyTones
            BottomTab.Profile -> Screen.Profile
        }
    }

    // Exhaustive over the sealed Screen type and smart-casts current, so data-class fields such as
    // current.tone can be read. Any callback that assigns screen causes recomposition into the
    // matching branch. A MyToneDetail whose status is not Pending, Approved or Rejected sends the
    // user back to MyTones from an effect.
    when (val current = screen) {
        is Screen.Splash -> SplashScreen(
            viewModel = authViewModel,
            onSessionChecked = { authenticated ->
                screen = if (authenticated) Screen.Home else Screen.ChoosePhoneNumber
            }
        )

        is Screen.ChoosePhoneNumber -> ChoosePhoneNumberScreen(
            onPhoneChosen = { phone ->
                authViewModel.phoneNumber = phone
                screen = Screen.EnterEmail
            }
        )

        is Screen.EnterEmail -> EnterEmailScreen(
            authViewModel = authViewModel,
            onOtpSent = {
                authViewModel.resetState()
                screen = Screen.VerifyOtp
            }
        )

        is Screen.VerifyOtp -> VerifyOtpScreen(
            viewModel = authViewModel,
            onVerified = { needsProfile ->
                authViewModel.resetState()
                screen = if (needsProfile) Screen.ProfileSetup else Screen.Home
            },
            onBack = {
                authViewModel.resetState()
                screen = Screen.EnterEmail
            }
        )

        is Screen.ProfileSetup -> ProfileSetupScreen(
            authViewModel = authViewModel,
            onComplete = {
                authViewModel.resetState()
                screen = Screen.Home
            }
        )

        is Screen.Home -> HomeScreen(
            authViewModel = authViewModel,
            toneViewModel = toneViewModel,
            onLogout = {
                authViewModel.resetState()
                screen = Screen.EnterEmail
            },
            onTabSelected = ::onTabSelected,
            onStartRecording = { screen = Screen.Record },
            onUploadAudio = { screen = Screen.Upload },
            onTonePreview = { tone -> screen = Screen.TonePreview(tone) },
            onSimulateCall = {
                if (activeTone != null) screen = Screen.DuringCall
            }
        )

        is Screen.Library -> LibraryScreen(
            viewModel = toneViewModel,
            onToneClick = { tone -> screen = Screen.TonePreview(tone) },
            onTabSelected = ::onTabSelected
        )

        is Screen.Profile -> ProfileScreen(
            viewModel = authViewModel,
            toneViewModel = toneViewModel,
            onLoggedOut = {
                authViewModel.resetState()
                screen = Screen.EnterEmail
            },
            onTabSelected = ::onTabSelected
        )

        is Screen.TonePreview -> TonePreviewScreen(
            tone = current.tone,
            viewModel = toneViewModel,
            onBack = { screen = Screen.Library },
            onSetActive = { screen = Screen.Home }
        )

        is Screen.Record -> RecordToneScreen(
            onBack = { screen = Screen.Home },
            onStopAndReview = { file, durationSeconds ->
                screen = Screen.Trim(
                    sourceUri = Uri.fromFile(file),
                    sourceDurationSeconds = durationSeconds,
                    source = "Recorded"
                )
            }
        )

        is Screen.Trim -> TrimPreviewScreen(
            sourceUri = current.sourceUri,
            sourceDurationSeconds = current.sourceDurationSeconds,
            source = current.source,
            viewModel = toneViewModel,
            onBack = { screen = Screen.Home },
            onSaveTone = { screen = Screen.MyTones }
        )

        is Screen.Upload -> UploadToneScreen(
            onBack = { screen = Screen.Home },
            onFileSelected = { uri, durationSeconds ->
                screen = Screen.Trim(
                    sourceUri = uri,
                    sourceDurationSeconds = durationSeconds,
                    source = "Uploaded"
                )
            }
        )

        is Screen.MyTones -> MyTonesScreen(
            viewModel = toneViewModel,
            onToneClick = { tone -> screen = Screen.MyToneDetail(tone) },
            onTabSelected = ::onTabSelected
        )

        is Screen.MyToneDetail -> when (current.tone.status) {
            "Pending" -> PendingReviewScreen(
                tone = current.tone,
                onBack = { screen = Screen.MyTones }
            )

            "Approved" -> ApprovedToneScreen(
                tone = current.tone,
                viewModel = toneViewModel,
                onBack = { screen = Screen.MyTones },
                onSetActive = { screen = Screen.Home }
            )

            "Rejected" -> RejectedToneScreen(
                tone = current.tone,
                onBack = { screen = Screen.MyTones },
                onEditAndResubmit = { screen = Screen.Record }
            )

            else -> LaunchedEffect(Unit) { screen = Screen.MyTones }
        }

        // ---- Demo call flow ----
        is Screen.DuringCall -> DuringCallScreen(
            callerName = DEMO_CALLER_NAME,
            onEndCall = { screen = Screen.CallEnded }
        )

        is Screen.CallEnded -> CallEndedScreen(
            onContinue = { screen = Screen.CallerSidePlayback }
        )

        // ---- Real call flow, started by CallFlowTrigger events ----
        is Screen.RealCallEnded -> CallEndedScreen(
            onContinue = { screen = Screen.RealCallerSidePlayback }
        )

        is Screen.RealCallerSidePlayback -> {
            // Real flow after an intent or event: RealCallEnded, then this step, then
            // PlaybackCompleted, then Home. A missing active tone skips playback and goes back to
            // Home.
            if (activeTone == null) {
                // Assigning screen directly while composing would change state during composition,
                // so the redirect runs in an effect that fires once when this branch appears.
                LaunchedEffect(Unit) { screen = Screen.Home }
            } else {
                // activeTone is a local val, so the null check above smart-casts it to a non-null
                // tone here.
                CallerSidePlaybackScreen(
                    tone = activeTone,
                    onPlaybackFinished = { screen = Screen.PlaybackCompleted }
                )
            }
        }

        is Screen.RealRecipientPlayback -> {
            // The tone comes from the recipient-side event, so this branch needs no active-tone
            // check and plays even when the user has none.
            RecipientSidePlaybackScreen(
                callerName = current.callerName,
                tone = current.tone,
                onPlaybackFinished = { screen = Screen.PlaybackCompleted }
            )
        }

        is Screen.CallerSidePlayback -> {
            // Demo chain: Home's simulate call (only allowed when an active tone exists), then
            // DuringCall, then CallEnded, then this step, then RecipientSidePlayback, then
            // PlaybackCompleted. activeTone is read again on every recomposition, so it is checked
            // again here.
            if (activeTone == null) {
                LaunchedEffect(Unit) { screen = Screen.Home }
            } else {
                CallerSidePlaybackScreen(
                    tone = activeTone,
                    onPlaybackFinished = { screen = Screen.RecipientSidePlayback }
                )
            }
        }

        is Screen.RecipientSidePlayback -> {
            // The demo recipient side plays the user's own active tone under the demo caller name,
            // standing in for what the other party would hear.
            if (activeTone == null) {
                LaunchedEffect(Unit) { screen = Screen.Home }
            } else {
                RecipientSidePlaybackScreen(
                    callerName = DEMO_CALLER_NAME,
                    tone = activeTone,
                    onPlaybackFinished = { screen = Screen.PlaybackCompleted }
                )
            }
        }

        is Screen.PlaybackCompleted -> PlaybackCompletedScreen(
            onDone = { screen = Screen.Home }
        )
    }
}
