/*
 * Shows a caller-side playback view for one tone and hands control back through a callback once
 * playback is over. On first composition it asks a remembered tone player to toggle a key built
 * from the tone id, then watches the player's current key. While that key matches, an effect polls
 * wall-clock time every 100 ms into elapsed state; when it stops matching after having matched,
 * the callback runs. A separate effect runs the same callback after a fixed timeout, whether or
 * not playback started. The elapsed time drives both the progress waveform and a seconds label
 * under the tone name.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import com.ixderex.callcuttone.ui.components.MusicNoteIcon
import com.ixderex.callcuttone.ui.components.PlaybackWaveform
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.toneGradientFor

import kotlinx.coroutines.delay

/**
 * Fifteen seconds, counted from the screen's first composition, not from when playback begins.
 */
private const val SAFETY_TIMEOUT_MS = 15_000L

/**
 * Plays the caller's own tone, then calls [onPlaybackFinished] once it ends
 * or after a safety timeout.
 */
@Composable
fun CallerSidePlaybackScreen(
    tone: UserToneResponse,
    onPlaybackFinished: () -> Unit,
) {
    val player = rememberTonePlayer()
    // The player's current key is compared against this value to tell whether this screen's tone
    // is the one playing.
    val playKey = "callflow-caller-${tone.userToneId}"
    // Set once our tone has actually begun playing, so that its end can be
    // told apart from playback that never started.
    var hasStartedPlaying by remember { mutableStateOf(false) }
    // Milliseconds since our tone began, read by the progress bar and the seconds label; it stays
    // at zero until playback is seen.
    var elapsedMs by remember { mutableStateOf(0L) }

    val isThisPlaying = player.currentlyPlayingKey == playKey

    // Keyed on Unit, so the toggle request is issued once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        player.toggle(playKey, tone.fileUrl)
    }

    // Elapsed time comes from real timestamps, polled every 100ms while our
    // tone is the one playing.
    LaunchedEffect(isThisPlaying) {
        // A change of isThisPlaying cancels this coroutine and starts a new one, so the polling
        // loop and the else branch never run in the same pass.
        if (isThisPlaying) {
            hasStartedPlaying = true
            val startTime = System.currentTimeMillis()
            while (player.currentlyPlayingKey == playKey) {
                // Measured against the start timestamp rather than by summing the 100 ms delays,
                // so late ticks don't make the count drift.
                elapsedMs = System.currentTimeMillis() - startTime
                delay(100)
            }
        } else if (hasStartedPlaying) {
            // We were playing, and it's no longer us -- real completion.
            // (If we were never playing in the first place, wait for the
            // safety timeout below instead of exiting immediately.)
            onPlaybackFinished()
        }
    }

    // Safety net -- never trap the user here if that completion signal is missed.
    LaunchedEffect(Unit) {
        delay(SAFETY_TIMEOUT_MS)
        onPlaybackFinished()
    }
    // Floored at one second so the division below never divides by zero: 0.4 s becomes 1000 ms,
    // 12.5 s becomes 12500 ms, and 6250 ms elapsed then gives progress 0.5.
    val durationMs = (tone.durationSec * 1000.0).toLong().coerceAtLeast(1000L)
    val progress = (elapsedMs.toFloat() / durationMs).coerceIn(0f, 1f)
    // Integer division drops the fraction, so 12999 ms shows as 12.
    val seconds = (elapsedMs / 1000).toInt()
    // Destructures the colour pair chosen for this tone id into the two ends of the card's
    // gradient.
    val (start, end) = toneGradientFor(tone.userToneId)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .background(accentSoft, RoundedCornerShape(20.dp))
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text("Caller Side", color = textMid, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(32.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(
                    Brush.linearGradient(listOf(start, end)),
                    RoundedCornerShape(20.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            MusicNoteIcon(tint = Color.White, size = 44.dp)
        }
        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = tone.name,
            modifier = Modifier.fillMaxWidth(),
            color = textStrong,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Capped at 99 so the label stays two digits: 7 s reads 00:07, and anything past 99 s
        // reads 00:99.
        Text(
            text = "00:%02d".format(seconds.coerceAtMost(99)),
            modifier = Modifier.fillMaxWidth(),
            color = textMid,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(20.dp))
        PlaybackWaveform(progress = progress)

        Spacer(modifier = Modifier.height(28.dp))
        Text(
            "Playing your cut-tone",
            modifier = Modifier.fillMaxWidth(),
            color = textMid,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            "This tone will play for the other person if they have the app.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            color = textMid,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
