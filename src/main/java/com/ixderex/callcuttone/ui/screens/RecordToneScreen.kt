/*
 * Records microphone audio into an .m4a file in the app cache, showing a running timer against a
 * ten-minute cap and a live waveform, then hands the file and the elapsed seconds to
 * onStopAndReview. All state lives in remembered variables inside RecordToneScreen. The top-level
 * helpers change it only through the setter lambdas passed to them. A tap on the mic button picks
 * an action by state: with no recorder it checks permission and starts, while recording it pauses,
 * and otherwise it resumes. Two effects keyed on isRecording run the timer and the amplitude
 * sampling, and both stop looping once isRecording turns false.
 */
package com.ixderex.callcuttone.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.HoldIcon
import com.ixderex.callcuttone.ui.components.LiveWaveform
import com.ixderex.callcuttone.ui.components.MicIcon
import com.ixderex.callcuttone.ui.components.PulsingRecordDot
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.lineColor
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import java.io.File
import kotlinx.coroutines.delay
import kotlin.math.sqrt

/**
 * Recording cap in seconds (600 = 10:00). The timer effect stops and finishes automatically when
 * it is reached.
 */
private const val MAX_RECORD_SECONDS = 600

/**
 * Sampling interval for the waveform. With a 45-sample window, the strip covers about 45 × 120 =
 * 5400 ms of recent audio.
 */
private const val AMPLITUDE_POLL_MS = 120L

/**
 * Number of bars kept in the waveform. It is also the length of the flat placeholder shown before
 * the first sample.
 */
private const val WAVEFORM_WINDOW_SIZE = 45

/**
 * onStopAndReview receives the recorded file and the whole seconds counted by the screen's timer.
 */
@Composable
fun RecordToneScreen(onBack: () -> Unit, onStopAndReview: (File, Int) -> Unit) {
  val context = LocalContext.current
  var isRecording by remember { mutableStateOf(false) }
  // Turns true after the first successful start and is never reset here. It drives the hint text
  // and the Stop button.
  var hasStarted by remember { mutableStateOf(false) }
  var elapsedSeconds by remember { mutableStateOf(0) }
  // A null recorder means recording has not started yet, or has already finished. The mic tap
  // checks this to decide whether to start.
  var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
  var outputFile by remember { mutableStateOf<File?>(null) }
  var errorMessage by remember { mutableStateOf<String?>(null) }
  val amplitudeHistory = remember { mutableStateListOf<Float>() }

  // When the user grants the permission prompt, recording starts here. When they deny it, only the
  // error banner is set.
  val launcher =
      rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
          startRecording(
              context,
              { errorMessage = it },
              { recorder = it },
              { outputFile = it },
              { isRecording = it },
              { hasStarted = it },
          )
        } else {
          errorMessage = "Microphone permission is needed to record a tone."
        }
      }

  // This effect restarts on every pause and resume. elapsedSeconds survives restarts, so only
  // recording time is counted. A partial second before a pause is dropped: pausing at 2.7 s leaves
  // 2.
  LaunchedEffect(isRecording) {
    while (isRecording && elapsedSeconds < MAX_RECORD_SECONDS) {
      delay(1000)
      elapsedSeconds++
    }
    // A pause ends the loop with isRecording false, so stopAndFinish runs only when the cap is hit
    // while still recording.
    if (elapsedSeconds >= MAX_RECORD_SECONDS && isRecording) {
      stopAndFinish(
          onStopAndReview,
          recorder,
          { recorder = it },
          { isRecording = it },
          outputFile,
          elapsedSeconds,
      )
    }
  }

  LaunchedEffect(isRecording) {
    while (isRecording) {
      // maxAmplitude is the peak since the previous call. Dividing by 32767, the 16-bit peak, maps
      // it into 0..1. Errors count as silence.
      val linearAmplitude =
          ((try {
                recorder?.maxAmplitude ?: 0
              } catch (_: Exception) {
                0
              })
                  .toFloat() / 32767f)
              .coerceIn(0f, 1f)
      // The square root lifts quiet input, so 0.25 is drawn as 0.5.
      amplitudeHistory.add(sqrt(linearAmplitude))
      // Dropping the oldest sample keeps the window at a fixed size, so the waveform scrolls.
      if (amplitudeHistory.size > WAVEFORM_WINDOW_SIZE) {
        amplitudeHistory.removeAt(0)
      }
      delay(AMPLITUDE_POLL_MS)
    }
  }

  // When the screen leaves composition, any recorder still held is stopped and released. After
  // stopAndFinish the state is already null, so nothing is released twice.
  DisposableEffect(Unit) {
    onDispose {
      try {
        recorder?.stop()
      } catch (_: Exception) {}
      recorder?.release()
    }
  }

  BackHandler { onBack() }

  Column(
      modifier =
          Modifier.fillMaxSize()
              .navigationBarsPadding()
              .padding(horizontal = 24.dp)
              .padding(top = 40.dp),
  ) {
    Text(
        "Record Tone",
        color = textStrong,
        fontSize = 21.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(20.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      if (isRecording) {
        PulsingRecordDot()
        Spacer(Modifier.width(10.dp))
      }
      Text(
          "${timeText(elapsedSeconds)} / ${timeText(MAX_RECORD_SECONDS)}",
          color = textStrong,
          fontSize = 30.sp,
          fontWeight = FontWeight.Bold,
      )
    }
    Spacer(Modifier.height(24.dp))

    // A flat line of zeros is drawn until sampling produces data.
    val samples =
        if (amplitudeHistory.isEmpty()) List(WAVEFORM_WINDOW_SIZE) { 0f }
        else amplitudeHistory.toList()
    LiveWaveform(samples)
    errorMessage?.let {
      Spacer(Modifier.height(12.dp))
      ErrorBanner(it)
    }
    Spacer(Modifier.height(36.dp))

    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 80.dp),
        contentAlignment = Alignment.Center,
    ) {
      val micInteraction = remember { MutableInteractionSource() }
      Box(
          modifier =
              Modifier.size(96.dp)
                  .background(accent, CircleShape)
                  .clickable(interactionSource = micInteraction, indication = null) {
                    when {
                      // No recorder yet: start, asking for the microphone permission first if
                      // needed.
                      recorder == null -> {
                        requestStartRecording(
                            context,
                            launcher,
                            { errorMessage = it },
                            { recorder = it },
                            { outputFile = it },
                            { isRecording = it },
                            { hasStarted = it },
                        )
                      }
                      isRecording -> {
                        // While recording, a tap pauses. In any other state with a recorder, a tap
                        // resumes.
                        pauseRecording(recorder, { isRecording = it }, { errorMessage = it })
                      }
                      else -> {
                        resumeRecording(recorder, { isRecording = it }, { errorMessage = it })
                      }
                    }
                  },
          contentAlignment = Alignment.Center,
      ) {
        if (isRecording) {
          HoldIcon(tint = Color.White, size = 30.dp)
        } else {
          MicIcon(tint = Color.White, size = 34.dp)
        }
      }
    }
    Spacer(Modifier.height(12.dp))
    // The hint follows the states: not started yet, recording, or paused.
    Text(
        when {
          !hasStarted -> "Tap to start recording"
          isRecording -> "Recording… tap to pause"
          else -> "Paused — tap to resume"
        },
        color = textMid,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Min 3 sec – Max 10 sec (final tone length)",
        color = textMid,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.weight(1f))
    // Stop stays disabled until recording has started and at least 3 seconds are counted. For
    // example, 2 seconds keeps it disabled.
    StopButton(
        enabled = hasStarted && elapsedSeconds >= 3,
        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
        onClick = {
          stopAndFinish(
              onStopAndReview,
              recorder,
              { recorder = it },
              { isRecording = it },
              outputFile,
              elapsedSeconds,
          )
        },
    )
  }
}

/**
 * Formats seconds as mm:ss, so 75 gives "01:15" and 600 gives "10:00".
 */
private fun timeText(totalSeconds: Int): String {
  val minutes = totalSeconds / 60
  val seconds = totalSeconds % 60
  return "%02d:%02d".format(minutes, seconds)
}

/**
 * Starts right away if RECORD_AUDIO is already granted. Otherwise it shows the system prompt, and
 * the launcher callback in RecordToneScreen starts recording once the permission is granted.
 */
private fun requestStartRecording(
    context: Context,
    launcher: ActivityResultLauncher<String>,
    setError: (String?) -> Unit,
    setRecorder: (MediaRecorder?) -> Unit,
    setOutputFile: (File?) -> Unit,
    setIsRecording: (Boolean) -> Unit,
    setHasStarted: (Boolean) -> Unit,
) {
  val granted =
      ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
  if (granted) {
    startRecording(context, setError, setRecorder, setOutputFile, setIsRecording, setHasStarted)
  } else {
    launcher.launch(Manifest.permission.RECORD_AUDIO)
  }
}

/**
 * State setters run only after prepare() and start() succeed. A failure leaves the recorder null,
 * so the next mic tap tries again with a new file.
 */
private fun startRecording(
    context: Context,
    setError: (String?) -> Unit,
    setRecorder: (MediaRecorder?) -> Unit,
    setOutputFile: (File?) -> Unit,
    setIsRecording: (Boolean) -> Unit,
    setHasStarted: (Boolean) -> Unit,
) {
  setError(null)
  // A millisecond timestamp names the file, so each start writes to a fresh file.
  val file = File(context.cacheDir, "recording_${System.currentTimeMillis()}.m4a")
  val newRecorder =
      MediaRecorder().apply {
        // MediaRecorder requires the audio source before the output format, and the format before
        // the encoder and the output path.
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setOutputFile(file.absolutePath)
      }
  try {
    newRecorder.prepare()
    newRecorder.start()
    setRecorder(newRecorder)
    setOutputFile(file)
    setIsRecording(true)
    setHasStarted(true)
  } catch (exception: Exception) {
    // The half-configured recorder is released, and its message is shown in the error banner.
    setError("Couldn't start recording: ${exception.message}")
    newRecorder.release()
  }
}

/**
 * If pause() throws, isRecording stays true and the screen keeps recording, showing a hint to use
 * Stop.
 */
private fun pauseRecording(
    recorder: MediaRecorder?,
    setIsRecording: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
  try {
    recorder?.pause()
    setIsRecording(false)
  } catch (_: Exception) {
    setError("Pause isn't supported on this device — use Stop instead.")
  }
}

/**
 * If resume() throws, the screen stays paused with the error shown.
 */
private fun resumeRecording(
    recorder: MediaRecorder?,
    setIsRecording: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
  try {
    recorder?.resume()
    setIsRecording(true)
  } catch (exception: Exception) {
    setError("Couldn't resume recording: ${exception.message}")
  }
}

/**
 * Errors from stop() are ignored, so release and clearing the state always happen. The callback
 * fires only when a file exists, and it gets the timer's count rather than a duration read from
 * the file.
 */
private fun stopAndFinish(
    onStopAndReview: (File, Int) -> Unit,
    recorder: MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setIsRecording: (Boolean) -> Unit,
    file: File?,
    elapsedSeconds: Int,
) {
  try {
    recorder?.stop()
  } catch (_: Exception) {}
  recorder?.release()
  setRecorder(null)
  setIsRecording(false)
  file?.let { onStopAndReview(it, elapsedSeconds) }
}

/**
 * When disabled, the clickable ignores taps and the label is drawn in the line color.
 */
@Composable
private fun StopButton(enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
  val interaction = remember { MutableInteractionSource() }
  Box(
      modifier =
          modifier
              .background(Color.White, RoundedCornerShape(28.dp))
              .border(1.dp, lineColor, RoundedCornerShape(28.dp))
              .clickable(interactionSource = interaction, indication = null, enabled = enabled) {
                onClick()
              }
              .padding(vertical = 14.dp),
      contentAlignment = Alignment.Center,
  ) {
    Text(
        "Stop",
        color = if (enabled) textStrong else lineColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
  }
}
