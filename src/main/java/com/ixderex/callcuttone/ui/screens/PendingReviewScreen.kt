/*
 * Shows a submitted tone that is still waiting for approval, with a play button to preview it and
 * the time it was submitted. PendingReviewScreen gets the tone data and a back callback from its
 * caller. One tone player drives the play button, and a BackHandler sends system back presses to
 * that callback.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.network.UserToneResponse
import com.ixderex.callcuttone.ui.components.ClockIcon
import com.ixderex.callcuttone.ui.components.PlayButtonCircle
import com.ixderex.callcuttone.ui.components.StatusHeader
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.amberColor
import com.ixderex.callcuttone.ui.theme.textFaint
import com.ixderex.callcuttone.ui.theme.textStrong

@Composable
fun PendingReviewScreen(
    tone: UserToneResponse,
    onBack: () -> Unit
) {
    // This one player is read by the button's playing check and called by its click handler, so
    // both work on the same playback state.
    val player = rememberTonePlayer()

    // This handler is always enabled, so while this screen is shown a system back press runs
    // onBack instead of the default back behaviour.
    BackHandler(enabled = true) { onBack() }

    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        StatusHeader(
            iconBackground = amberColor.copy(alpha = 0.15f),
            title = "Under Review",
            subtitle = "Your tone is under review. You will be notified once it is approved."
        ) {
            ClockIcon(tint = amberColor)
        }
        Spacer(Modifier.height(20.dp))
        // The key is built the same way in both places. For userToneId 42 it is pending-42, and
        // the button shows as playing only while the player's current key equals that string. If
        // the two strings ever differed, the icon would stop following playback.
        PlayButtonCircle(
            isPlaying = player.currentlyPlayingKey == "pending-${tone.userToneId}",
            onClick = { player.toggle("pending-${tone.userToneId}", tone.fileUrl) }
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text ="Submitted on",
            color = textFaint,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // submittedAt is shown exactly as received, with no formatting here.
        Text(
            text = tone.submittedAt,
            color = textStrong,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
