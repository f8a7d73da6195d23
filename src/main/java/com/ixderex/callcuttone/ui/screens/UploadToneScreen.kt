/*
 * Lets the user pick an audio file through the system content picker and reads its duration with
 * MediaMetadataRetriever. It shows the file name and length inside a dashed upload box. Each
 * picker result first clears the error, then either stores the Uri, name and whole-second duration
 * or sets an error message. The Continue button appears only when a Uri and a duration are both
 * held, and it hands them to onFileSelected. System back is routed to onBack.
 */
package com.ixderex.callcuttone.ui.screens

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.UploadIcon
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.accentMid
import com.ixderex.callcuttone.ui.theme.accentSoft
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

@Composable
fun UploadToneScreen(
    onBack: () -> Unit,
    onFileSelected: (Uri, Int) -> Unit,
) {
    val context = LocalContext.current
    var selectedName by remember { mutableStateOf<String?>(null) }
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var durationSec by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        error = null
        // A null Uri means the picker was cancelled, so any earlier selection is kept as it was.
        if (uri == null) return@rememberLauncherForActivityResult
        // Duration in milliseconds, or null if the file can't be read as media
        val durationMs = runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
            } finally {
                mmr.release()
            }
        }.getOrNull()
        // On a failed read only the error is set, so a previously accepted file remains selected
        // and Continue stays available for it.
        if (durationMs == null) {
            error = "Couldn't read that file — please pick a valid audio file."
            return@rememberLauncherForActivityResult
        }
        selectedUri = uri
        // Shows the Uri's last path segment, or a generic label when the Uri has none.
        selectedName = uri.lastPathSegment ?: "Selected audio file"
        // Integer division drops the remainder, so 2900 ms becomes 2. Anything under 1000 ms
        // becomes 0 and is raised to 1, so the caller never receives zero.
        durationSec = (durationMs / 1000L).toInt().coerceAtLeast(1)
    }

    // Intercepts the system back gesture while this screen is composed and delegates it to the
    // caller.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp),
    ) {
        Text(
            "Upload Tone",
            color = textStrong,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Add your custom audio file",
            color = textMid,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(28.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .dashedBorderBox(accentMid)
                .background(accentSoft, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                UploadIcon(tint = accent, size = 36.dp)
                Spacer(Modifier.height(12.dp))
                Text(
                    selectedName ?: "Upload from device",
                    color = textStrong,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    durationSec?.let { "$it sec" } ?: "(MP3, WAV)",
                    color = textMid,
                    fontSize = 13.sp,
                )
            }
        }

        // The spacer and banner exist only while an error message is set.
        error?.let {
            Spacer(Modifier.height(12.dp))
            ErrorBanner(it)
        }

        Spacer(Modifier.height(28.dp))

        PrimaryButton(text = "Select File", onClick = { picker.launch("audio/*") })

        Spacer(Modifier.height(12.dp))
        Text(
            "Min 3 sec – Max 10 sec (after trimming)  •  Max Size 5 MB",
            color = textMid,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // Both values are set together in the picker callback, so in practice this checks that a
        // file has been read successfully. The !! is needed because delegated state properties
        // cannot be smart-cast, and the values are read when the button is clicked.
        if (selectedUri != null && durationSec != null) {
            Spacer(Modifier.height(20.dp))
            PrimaryButton(text = "Continue", onClick = { onFileSelected(selectedUri!!, durationSec!!) })
        }
    }
}

// Draws a dashed rounded outline behind the content.
private fun Modifier.dashedBorderBox(color: Color): Modifier =
    this.then(
        Modifier.drawBehind {
            // Matches the 20.dp corner of the background shape so the outline follows the same
            // curve.
            val corner = 20.dp.toPx()
            val stroke = 1.5.dp.toPx()
            // The dash intervals are in pixels, not dp: 12 px drawn, then 8 px gap, starting at
            // phase 0.
            val dashedStroke = Stroke(
                width = stroke,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f),
            )
            drawRoundRect(
                color = color,
                cornerRadius = CornerRadius(corner, corner),
                style = dashedStroke,
            )
        },
    )
