/*
 * Lets the user choose a trim window of a picked audio file and save it as a tone. A waveform is
 * decoded in the background, and two draggable handles select a window of 3 to 10 seconds, or the
 * whole clip when it is shorter. The selection is stored as fractions of the clip length in
 * TrimPreviewScreen. TrimHandle turns a fraction into a pixel offset and reports drag deltas in
 * pixels, which the screen converts back to fractions and clamps. On save, AudioTrimmer cuts the
 * window into an m4a in the cache directory, and the file goes to the view model's uploadTone,
 * whose Loading and Error states drive the button and the banner.
 */
package com.ixderex.callcuttone.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.components.AppTextField
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.LiveWaveform
import com.ixderex.callcuttone.ui.components.PlayIcon
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.AudioTrimmer
import com.ixderex.callcuttone.ui.utils.AudioWaveformExtractor
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import com.ixderex.callcuttone.viewmodel.UiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MIN_TONE_SECONDS = 3f
private const val MAX_TONE_SECONDS = 10f

/**
 * Lets the user drag trim handles to choose which window of the picked audio
 * becomes the tone. The selection length stays clamped between
 * [MIN_TONE_SECONDS] and [MAX_TONE_SECONDS].
 */
@Composable
fun TrimPreviewScreen(
    sourceUri: Uri,
    sourceDurationSeconds: Int,
    source: String,
    viewModel: ToneViewModel,
    onBack: () -> Unit,
    onSaveTone: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val uiState by viewModel.uiState.collectAsState()

    // The length is raised to at least MIN_TONE_SECONDS, so a reported duration of 0 acts as 3 s.
    // The fractions below then stay finite and never exceed 1.
    val durationSeconds = sourceDurationSeconds.toFloat().coerceAtLeast(MIN_TONE_SECONDS)

    // This is the largest window as a share of the clip. For 60 s, 10/60 ≈ 0.1667. For clips of 10
    // s or less it is capped at 1, meaning the whole clip.
    val maxWindowFraction = (MAX_TONE_SECONDS / durationSeconds).coerceAtMost(1f)
    // This is capped at maxWindowFraction, so the clamp ranges in the drag handlers never have a
    // lower bound above the upper one. For 60 s it is 3/60 = 0.05. For a 3 s clip both fractions
    // are 1, so the handles cannot move.
    val minWindowFraction = (MIN_TONE_SECONDS / durationSeconds).coerceAtMost(maxWindowFraction)

    // Default selection starts at 0 and spans up to MAX_TONE_SECONDS.
    var startFraction by remember { mutableStateOf(0f) }
    var endFraction by remember { mutableStateOf(maxWindowFraction) }

    // This starts at 1 rather than 0, so a drag that arrives before the first layout pass divides
    // by 1 instead of zero. It is replaced by the Box's measured width once laid out.
    var trackWidthPx by remember { mutableStateOf(1f) }
    var toneName by remember { mutableStateOf("") }
    var isProcessing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var waveformAmplitudes by remember { mutableStateOf<List<Float>?>(null) }

    // Real amplitude data from the picked file (replacing the flat placeholder
    // bars). Cancels automatically if the user navigates away mid-decode.
    LaunchedEffect(sourceUri) {
        // An empty result becomes null, which makes the waveform fall back to the placeholder bars
        // below.
        waveformAmplitudes = withContext(Dispatchers.IO) {
            AudioWaveformExtractor.extract(context, sourceUri)
        }.takeIf { it.isNotEmpty() }
    }

    // Back presses go to onBack on every press, so navigation away from this screen is always the
    // caller's decision.
    BackHandler(enabled = true) { onBack() }

    // The fractions are turned back into seconds on every recomposition, so the labels and the
    // save action always use the current handle positions.
    val startSeconds = startFraction * durationSeconds
    val endSeconds = endFraction * durationSeconds
    val selectedDuration = (endSeconds - startSeconds).coerceAtLeast(0f)

    val tonePlayer = rememberTonePlayer()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp),
    ) {
        Text(
            text = "Adjust your tone",
            color = textStrong,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(24.dp))

        // Real waveform of the picked file, with draggable handles selecting the trim window.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .onGloballyPositioned { trackWidthPx = it.size.width.toFloat() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Until decoding finishes, or if it returned nothing, 50 flat bars at 0.1 are drawn.
            LiveWaveform(
                amplitudes = waveformAmplitudes
                    ?: List(50) { 0.1f },
            )

            // Start handle: dragging right shrinks the window from the left.
            TrimHandle(
                fraction = startFraction,
                trackWidthPx = trackWidthPx,
                onDrag = { deltaPx ->
                    val deltaFraction = deltaPx / trackWidthPx
                    startFraction = (startFraction + deltaFraction)
                        .coerceIn(
                            (endFraction - maxWindowFraction).coerceAtLeast(0f),
                            (endFraction - minWindowFraction).coerceAtLeast(0f),
                        )
                },
            )

            // End handle: dragging right extends the window.
            TrimHandle(
                fraction = endFraction,
                trackWidthPx = trackWidthPx,
                onDrag = { deltaPx ->
                    val deltaFraction = deltaPx / trackWidthPx
                    endFraction = (endFraction + deltaFraction)
                        .coerceIn(
                            (startFraction + minWindowFraction).coerceAtMost(1f),
                            (startFraction + maxWindowFraction).coerceAtMost(1f),
                        )
                },
            )
        }

        Spacer(Modifier.height(24.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both cards share the row equally through weight(1f).
            InfoCard("Start Time", formatClock(startSeconds), modifier = Modifier.weight(1f))
            InfoCard("End Time", formatClock(endSeconds), modifier = Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))

        // This shows two decimals, for example 9.5 s as "9.50 sec". String.format uses the default
        // locale, so the decimal separator can differ.
        InfoCard("Duration", String.format("%.2f sec", selectedDuration))

        Spacer(Modifier.height(16.dp))

        // Preview plays the whole picked file, not just the selected window.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The same key is passed to toggle below, so this tells whether the player's current
            // sound is this preview. It then picks the stop square or the play icon.
            val isPreviewing = tonePlayer.currentlyPlayingKey == "trim-preview"
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(accent, CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { tonePlayer.toggle("trim-preview", sourceUri.toString()) },
                contentAlignment = Alignment.Center,
            ) {
                if (isPreviewing) {
                    Box(
                        Modifier
                            .size(16.dp)
                            .background(Color.White, RoundedCornerShape(3.dp)),
                    )
                } else {
                    PlayIcon(Color.White, size = 18.dp)
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        AppTextField(
            label = "Tone Name",
            value = toneName,
            onValueChange = { toneName = it },
            placeholder = "e.g. Good Vibes",
        )

        // Local errors take precedence over the view model's error state.
        (errorMessage ?: (uiState as? UiState.Error)?.message)?.let { message ->
            Spacer(Modifier.height(12.dp))
            ErrorBanner(message)
        }

        // The weighted spacer takes up the remaining height, which pins the save button to the
        // bottom of the column.
        Spacer(Modifier.weight(1f))

        PrimaryButton(
            text = "Save Tone",
            onClick = {
                errorMessage = null
                if (toneName.isBlank()) {
                    errorMessage = "Please name your tone."
                } else {
                    coroutineScope.launch {
                        isProcessing = true
                        // The millisecond timestamp gives each save its own file name in the app
                        // cache directory.
                        val outputFile = File(context.cacheDir, "trimmed_${System.currentTimeMillis()}.m4a")
                        // Converting to milliseconds truncates rather than rounds. For example,
                        // 10.0009 s becomes 10000 ms.
                        val startMs = (startSeconds * 1000f).toLong()
                        val endMs = (endSeconds * 1000f).toLong()
                        // Trimming runs on the IO dispatcher and returns a success flag instead of
                        // throwing to this coroutine.
                        val trimmed = withContext(Dispatchers.IO) {
                            AudioTrimmer.trim(context, sourceUri, startMs, endMs, outputFile)
                        }
                        // The local spinner ends here. During upload, the button's loading state
                        // then depends only on the view model reporting UiState.Loading.
                        isProcessing = false
                        if (!trimmed) {
                            errorMessage = "Couldn't process that audio. Please try a different file."
                            return@launch
                        }
                        // Upload failures appear through UiState.Error in the banner above.
                        // onSaveTone is passed as onSuccess, so leaving the screen happens only
                        // after a successful upload.
                        viewModel.uploadTone(
                            file = outputFile,
                            name = toneName,
                            durationSec = selectedDuration.toDouble(),
                            source = source,
                            onSuccess = onSaveTone,
                        )
                    }
                }
            },
            loading = isProcessing || uiState is UiState.Loading,
            modifier = Modifier.padding(bottom = 24.dp),
        )
    }
}

/**
 * Draws a 4 dp vertical bar at fraction × trackWidthPx and forwards each horizontal drag delta, in
 * pixels, to onDrag. The handle does not move itself; it only moves when the caller changes
 * fraction. Any clamping is up to the caller.
 */
@Composable
private fun TrimHandle(
    fraction: Float,
    trackWidthPx: Float,
    onDrag: (Float) -> Unit,
) {
    val density = LocalDensity.current
    val xPx = fraction * trackWidthPx
    // Offsets take dp, so the pixel position is converted with the current screen density.
    val xDp = with(density) { xPx.toDp() }

    Box(
        modifier = Modifier
            .offset(x = xDp - 2.dp) // 2dp visual nudge so the handle straddles the edge
            .fillMaxHeight()
            .width(4.dp)
            .background(accent)
            .draggable(
                orientation = Orientation.Horizontal,
                state = rememberDraggableState { onDrag(it) },
            ),
    )
}

/**
 * A white rounded card with a small muted label above a bold value. The optional modifier lets
 * callers add weights or sizes before the background and padding are applied.
 */
@Composable
private fun InfoCard(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Text(label, color = textMid, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = textStrong, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Formats a position in seconds as "MM:SS:CC" (centiseconds). */
private fun formatClock(totalSeconds: Float): String {
    // Each part is truncated, not rounded. For example, 75.5 s gives whole = 75, minutes = 1,
    // seconds = 15 and centiseconds = 50, which formats as "01:15:50".
    val whole = totalSeconds.toInt()
    val minutes = whole / 60
    val seconds = whole % 60
    val centiseconds = ((totalSeconds - whole) * 100).toInt()
    return String.format("%02d:%02d:%02d", minutes, seconds, centiseconds)
}
