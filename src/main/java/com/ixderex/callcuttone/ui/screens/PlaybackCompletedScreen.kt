/*
 * Shows a final confirmation that playback has finished: a green check badge, a title, a thank-you
 * line and a Done button. PlaybackCompletedScreen keeps no state of its own. Its only action is
 * the button, which hands control back to the caller through onDone.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.components.CheckIcon
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.theme.greenColor
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

@Composable
fun PlaybackCompletedScreen(onDone: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The check badge is built here by hand: a 96 dp circle filled with the green colour at
        // 15% alpha, with the icon centred on top.
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(greenColor.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            CheckIcon(tint = greenColor)
        }
        Spacer(Modifier.height(20.dp))
        // Because the text fills the full width, TextAlign.Center centres every line across the
        // column, including when a long title wraps.
        Text(
            text = "Playback Completed",
            color = textStrong,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Thank you for using Call Cut-Tone!",
            color = textMid,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(32.dp))
        // onDone is passed straight through, so the caller decides where Done leads. The third
        // argument, false, has no name and is matched by position, so it must stay third in the
        // call even though named arguments sit around it.
        PrimaryButton(
            text = "Done",
            onClick = onDone,
            false,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
