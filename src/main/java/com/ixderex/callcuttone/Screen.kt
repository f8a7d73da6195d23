/*
 * Lists every destination the navigation state can hold. Objects are screens that take no input,
 * and data classes carry the values their screen needs, such as a tone or a trim source.
 */
package com.ixderex.callcuttone

import android.net.Uri
import com.ixderex.callcuttone.network.ToneResponse
import com.ixderex.callcuttone.network.UserToneResponse

// ── Navigation model ──────────────────────────────────────────────

sealed class Screen {
    object Splash : Screen()
    object EnterEmail : Screen()
    object VerifyOtp : Screen()
    object ProfileSetup : Screen()

    object Library : Screen()
    object Record : Screen()
    object Profile : Screen()
    object MyTones : Screen()

    object Home : Screen()
    object RecipientSidePlayback : Screen()

    data class TonePreview(val tone: ToneResponse) : Screen()

    data class MyToneDetail(val tone: UserToneResponse) : Screen()
    object Upload : Screen()
    /**
     * source is a free label; the recorder passes "Recorded" and the uploader passes "Uploaded",
     * each with a duration in whole seconds.
     */
    data class Trim(
        val sourceUri: Uri,
        val sourceDurationSeconds: Int,
        val source: String
    ) : Screen()

    object ChoosePhoneNumber : Screen()

    object DuringCall : Screen()

    object CallEnded : Screen()

    object CallerSidePlayback : Screen()

    object PlaybackCompleted : Screen()

    object RealCallEnded : Screen()

    object RealCallerSidePlayback : Screen()

    /**
     * Built from a recipient-side call event, so it carries its own caller and tone rather than
     * reading the active tone.
     */
    data class RealRecipientPlayback(val callerName: String, val tone: UserToneResponse) : Screen()
}
