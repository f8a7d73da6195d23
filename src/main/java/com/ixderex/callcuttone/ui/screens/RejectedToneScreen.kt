/*
 * Shows a tone that was not approved, with a status header, a play control for the tone's audio,
 * an optional reason card, a deletion notice and a resubmit button. The player from
 * rememberTonePlayer tracks which key is playing. The screen builds its own key from the tone id,
 * so the play circle shows the playing state only while this tone is the one playing. System back
 * goes to onBack, and the button goes to onEditAndResubmit.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.R
import com.ixderex.callcuttone.network.UserToneResponse
import com.ixderex.callcuttone.ui.components.PlayButtonCircle
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.StatusHeader
import com.ixderex.callcuttone.ui.components.rememberTonePlayer
import com.ixderex.callcuttone.ui.theme.redColor
import com.ixderex.callcuttone.ui.theme.textFaint
import com.ixderex.callcuttone.ui.theme.textStrong

/**
 * Rejected tone screen. Lets the user play back the rejected tone, shows the
 * rejection reason when one was given, and offers a single Edit & Resubmit
 * action.
 */
@Composable
fun RejectedToneScreen(
    tone: UserToneResponse,
    onBack: () -> Unit,
    onEditAndResubmit: () -> Unit,
) {
    val player = rememberTonePlayer()
    // Enabled unconditionally, so while this screen is shown the back gesture always calls onBack
    // instead of the default back navigation.
    BackHandler(enabled = true) { onBack() }

    // A null reason and a blank one such as "  " both become null, so the card below is skipped
    // instead of showing an empty box.
    val reason = tone.rejectionReason?.takeIf { it.isNotBlank() }

    // navigationBarsPadding keeps the bottom button clear of the system navigation bar while the
    // content stays vertically centred.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StatusHeader(
            iconBackground = redColor.copy(alpha = 0.12f),
            title = "Rejected",
            subtitle = "Sorry! Your tone was not approved.",
            icon = { Icon(painterResource(R.drawable.tab_profile), null, tint = Color.Unspecified) },
        )
        Spacer(Modifier.height(20.dp))

        // For userToneId 42 the key is "rejected-42"; the circle shows the playing state only when
        // the player's current key equals it exactly.
        PlayButtonCircle(player.currentlyPlayingKey == "rejected-${tone.userToneId}") {
            // Toggle must use the same key string as the check above, or that comparison would
            // never match after playback starts.
            player.toggle("rejected-${tone.userToneId}", tone.fileUrl)
        }

        // Rejection reason card, rendered only when a reason is present.
        if (reason != null) {
            // This spacer sits inside the condition, so no extra gap appears when there is no
            // reason card.
            Spacer(Modifier.height(20.dp))
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .padding(16.dp),
            ) {
                Text("Reason", color = textFaint, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text(reason, color = textStrong, fontSize = 15.sp)
            }
        }

        // Hint explaining the 90-day auto-delete policy on rejected tones.
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Rejected tones are automatically deleted from our servers 90 days after rejection.",
            color = textFaint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp),
        )

        Spacer(Modifier.height(24.dp))
        PrimaryButton("Edit & Resubmit", onEditAndResubmit, false, modifier = Modifier.fillMaxWidth())
    }
}
