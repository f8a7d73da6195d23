/*
 * Shows the screen for an approved user tone. It has a header, a play control for the tone's file,
 * an error banner, a button that asks the view model to make the tone active, and a share button.
 * The view model's uiState drives the loading flag and the error banner. onSetActive runs only as
 * the success callback of setActiveTone. Back presses go to onBack.
 */
package com.ixderex.callcuttone.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.network.UserToneResponse
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.PlayButtonCircle
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.StatusHeader
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.greenColor
import com.ixderex.callcuttone.ui.theme.lineColor
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.viewmodel.ToneViewModel
import com.ixderex.callcuttone.viewmodel.UiState

@Composable
fun ApprovedToneScreen(
    tone: UserToneResponse,
    viewModel: ToneViewModel,
    onBack: () -> Unit,
    onSetActive: () -> Unit,
) {
    val context = LocalContext.current
    // Collecting the flow as state recomposes the screen on each new UiState, so one value feeds
    // both the button's loading flag and the error banner.
    val ui by viewModel.uiState.collectAsState()
    // The player tracks which item is playing by a string key, which is compared below to decide
    // this screen's play state.
    val player = rememberTonePlayer()

    // Because enabled is true, every system back press on this screen goes to onBack instead of
    // the default handling.
    BackHandler(enabled = true, onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StatusHeader(
            greenColor.copy(alpha = 0.15f),
            "Approved!",
            "Your tone has been approved and is ready to use.",
        ) {
            Text("\u2713", color = greenColor, fontSize = 28.sp)
        }
        Spacer(Modifier.height(20.dp))
        // The key is "approved-" plus the tone id, so id 42 gives "approved-42". isPlaying is true
        // only when the player's current key equals it, and toggle gets the same key so the
        // control's state follows this tone.
        PlayButtonCircle(
            isPlaying = player.currentlyPlayingKey == "approved-${tone.userToneId}",
            onClick = { player.toggle("approved-${tone.userToneId}", tone.fileUrl) },
        )
        if (ui is UiState.Error) {
            Spacer(Modifier.height(16.dp))
            // The explicit cast is needed because ui is a delegated property, so the check above
            // does not smart-cast it.
            ErrorBanner((ui as UiState.Error).message)
        }
        Spacer(Modifier.height(28.dp))
        // While ui is Loading the button shows its loading state.
        PrimaryButton(
            text = "Set as Active Tone",
            loading = ui is UiState.Loading,
            onClick = remember(viewModel, tone, onSetActive) {
                { viewModel.setActiveTone(userToneId = tone.userToneId, onSuccess = onSetActive) }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // The Box acts as an outlined secondary button. indication is null, so pressing it shows
        // no ripple.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    lineColor,
                    RoundedCornerShape(28.dp)
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember(context, tone) {
                        {
                            // The share text holds only the tone's name, not its fileUrl.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Check out my Call Cut-Tone \"${tone.name}\" on CallCutTone!"
                                )
                            }
                            // createChooser makes the system show an app picker for the text on
                            // every tap.
                            context.startActivity(Intent.createChooser(intent, "Share Tone"))
                        }
                    }
                )
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Share Tone",
                color = textStrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
