/*
 * Shows a preview screen for one tone and lets the user play it or make it active. It reads the
 * view model's UI state and a remembered tone player, and draws the tile, name, duration, waveform
 * and play button from the given tone. An error state adds a banner. A loading state puts the
 * action button into its loading look. The button asks the view model to set the tone active and
 * passes the navigation callback as its success handler.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.network.ToneResponse
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.MusicNoteIcon
import com.ixderex.callcuttone.ui.components.PlayButtonCircle
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.WaveformPlaceholder
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.ui.utils.toneGradientFor
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import com.ixderex.callcuttone.viewmodel.UiState

/**
 * Previews a tone before activating it. The user can play the tone, see its
 * name and duration and decide whether to make this the active tone. All
 * content is driven by the [ToneResponse] passed in.
 */
@Composable
fun TonePreviewScreen(
    tone: ToneResponse,
    viewModel: ToneViewModel,
    onBack: () -> Unit,
    onSetActive: () -> Unit
) {
    // Collected as Compose state, so each new UI state from the view model recomposes this screen.
    // It drives both the error banner and the button's loading flag.
    val uiState by viewModel.uiState.collectAsState()
    // The player is remembered, so it survives recomposition and keeps track of which key is
    // playing.
    val player = rememberTonePlayer()

    // Catches the system back gesture and hands it to onBack instead of the default back
    // behaviour.
    BackHandler(onBack = onBack)

    // Destructured into the two colors of the tile's linear gradient, picked from the tone's id.
    val (gradientStart, gradientEnd) = toneGradientFor(tone.toneId)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Gradient tile with a music note
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(
                    brush = Brush.linearGradient(listOf(gradientStart, gradientEnd)),
                    shape = RoundedCornerShape(20.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            MusicNoteIcon(tint = Color.White, size = 40.dp)
        }

        Spacer(Modifier.height(20.dp))

        Text(
            text = tone.name,
            modifier = Modifier.fillMaxWidth(),
            color = textStrong,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        // Shows one decimal place, so 12.345 becomes "12.3 sec". String.format uses the default
        // locale, so some devices show a comma as the decimal separator.
        Text(
            text = "%.1f sec".format(tone.durationSec),
            modifier = Modifier.fillMaxWidth(),
            color = textMid,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(20.dp))

        WaveformPlaceholder()

        Spacer(Modifier.height(16.dp))

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The same key string is built again in onClick, so the two must stay the same. For
            // toneId 7 both give "preview-7", and the button shows playing only while the player
            // reports that exact key.
            val isPlaying = player.currentlyPlayingKey == "preview-${tone.toneId}"
            PlayButtonCircle(
                isPlaying = isPlaying,
                onClick = { player.toggle(key = "preview-${tone.toneId}", source = tone.fileUrl) }
            )
        }

        // The state is read through a delegated property, which Kotlin cannot smart-cast, so the
        // banner line below casts explicitly.
        if (uiState is UiState.Error) {
            Spacer(Modifier.height(12.dp))
            ErrorBanner((uiState as UiState.Error).message)
        }

        // A weighted spacer takes all the space left in the Column, which pins the button to the
        // bottom of the screen.
        Spacer(Modifier.weight(1f))

        // Any Loading state turns the button into its loading look, whatever action started the
        // load.
        val isLoading = uiState is UiState.Loading
        // Navigation through onSetActive runs only when the view model calls onSuccess. A failure
        // leaves the user here, where the error banner can show.
        PrimaryButton(
            text = "Set as Active Tone",
            onClick = {
                viewModel.setActiveTone(libraryToneId = tone.toneId, onSuccess = onSetActive)
            },
            loading = isLoading,
            modifier = Modifier.padding(bottom = 24.dp)
        )
    }
}
