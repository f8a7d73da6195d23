/*
 * Plays a user's tone as soon as this call screen is composed and reports when the call is over.
 * One effect starts playback through the remembered player. A second effect is keyed on whether
 * the player's current key is this screen's key: it counts elapsed milliseconds while playback
 * lasts, and once playback stops it shows "Call ended" and calls the callback. A third effect
 * calls the same callback after a fixed timeout, apart from playback. Elapsed time drives the
 * progress fraction, the seconds counter and the waveform.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.network.UserToneResponse
import com.ixderex.callcuttone.ui.components.PlaybackWaveform
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

import kotlinx.coroutines.delay

// After 15 seconds the screen finishes regardless of playback state — a
// last-resort safety net so the recipient side never hangs forever.
private const val SAFETY_TIMEOUT_MS = 15_000L

/**
 * Simulated call screen shown when the RECIPIENT already has the app installed
 * (App-Installed Scenario). Plays the cut-tone automatically the moment the
 * screen appears and calls [onPlaybackFinished] once playback has stopped,
 * or after the safety timeout.
 */
@Composable
fun RecipientSidePlaybackScreen(
    callerName: String,
    tone: UserToneResponse,
    onPlaybackFinished: () -> Unit
) {
    val player = rememberTonePlayer()
    // The key carries the tone id, so this screen can tell its own playback from any other key the
    // player holds.
    val playKey = "callflow-recipient-${tone.userToneId}"

    // Separates the first state, before playback begins, from a stop after playback. Without it
    // the effect below would end the call on its first run.
    var hasStartedPlaying by remember { mutableStateOf(false) }
    var elapsedMs by remember { mutableStateOf(0L) }
    var callEnded by remember { mutableStateOf(false) }

    // Recomputed on each recomposition. When it flips, the effect keyed on it is cancelled and
    // launched again.
    val isThisPlaying = player.currentlyPlayingKey == playKey

    // Play the tone immediately when the call "connects".
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once while this composable stays in composition, not on each
        // recomposition.
        player.toggle(playKey, tone.fileUrl)
    }

    // Simulate the call UI's tick while the tone plays.
    LaunchedEffect(isThisPlaying) {
        if (isThisPlaying) {
            hasStartedPlaying = true
            val start = System.currentTimeMillis()
            // Re-reads the player's key instead of the captured flag, so the loop exits as soon as
            // playback stops. It updates about every 100 ms.
            while (player.currentlyPlayingKey == playKey) {
                elapsedMs = System.currentTimeMillis() - start
                delay(100)
            }
        } else if (hasStartedPlaying) {
            // Playback was started and has since stopped. Brief pause so the
            // user can read "Call ended" before we move on.
            callEnded = true
            // Keeps "Call ended" on screen for 800 ms before the callback runs. If the composable
            // leaves composition first, this delay is cancelled with the effect.
            delay(800)
            onPlaybackFinished()
        }
    }

    // Last-resort safety net — never leave the recipient flow hanging forever.
    LaunchedEffect(Unit) {
        // Runs in parallel with the other effects and does not check playback state. It can call
        // the callback even after the playback path has already called it.
        delay(SAFETY_TIMEOUT_MS)
        onPlaybackFinished()
    }

    // Converts seconds to milliseconds with a floor of one second. For example, 12.5 s gives 12500
    // ms and 0.4 s gives 1000 ms, which also keeps the next division away from zero.
    val durationMs = ((tone.durationSec * 1000.0).toLong()).coerceAtLeast(1_000L)
    // For example, 6250 ms elapsed of 12500 gives 0.5. If the tone runs past its stated duration,
    // the value is clamped at 1.
    val progress = (elapsedMs.toFloat() / durationMs).coerceIn(0f, 1f)
    // Integer division truncates, so 6999 ms shows as 6 seconds.
    val seconds = (elapsedMs / 1000).toInt()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // "Recipient Side (App Installed)" badge
        Box(
            modifier = Modifier
                .background(accentSoft, RoundedCornerShape(20.dp))
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text("Recipient Side (App Installed)", color = textMid, fontSize = 13.sp)
        }

        Spacer(Modifier.height(32.dp))

        // Caller avatar with initial
        Box(
            modifier = Modifier
                .size(120.dp)
                .align(Alignment.CenterHorizontally)
                .background(
                    Brush.linearGradient(listOf(Color(0xFFB8AEF0), accent)),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // For an empty caller name, take(1) returns an empty string and the avatar shows no
            // letter.
            Text(
                text = callerName.take(1).uppercase(),
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(20.dp))

        Text(
            text = "$callerName's Cut-Tone",
            color = textMid,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Text(
            text = tone.name,
            color = textStrong,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(4.dp))
        // Minutes are never computed. For example, 7 s shows "00:07", and anything past 99 s stays
        // at "00:99".
        Text(
            "00:%02d".format(seconds.coerceAtMost(99)),
            color = textMid,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(20.dp))

        PlaybackWaveform(progress = progress)

        Spacer(Modifier.height(28.dp))

        Text(
            text = "Playing $callerName's cut-tone",
            color = textMid,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        // Set only on the stop-after-playing path, so this line appears during the 800 ms pause
        // before the callback.
        if (callEnded) {
            Text(
                text = "Call ended",
                color = textMid,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }
}
