/*
 * Centres a red-tinted status header with a hang-up icon above a Continue button. The screen holds
 * no state and leaves all navigation to onContinue.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixderex.callcuttone.ui.components.HangupIcon
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.components.StatusHeader
import com.ixderex.callcuttone.ui.theme.redColor

/** Shown when a call (real or simulated) ends; Continue goes on to the tone playback. */
@Composable
fun CallEndedScreen(onContinue: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The trailing block is passed to StatusHeader as its icon content. The 12% red background
        // and the red icon share one colour.
        StatusHeader(
            iconBackground = redColor.copy(alpha = 0.12f),
            title = "Call Ended",
            subtitle = "Your cut-tone plays now.",
        ) {
            // At 40dp the End word renders at 18sp, following WordIcon's 45% rule.
            HangupIcon(tint = redColor, size = 40.dp)
        }
        Spacer(Modifier.height(32.dp))
        // This is the only action; the caller decides where Continue leads.
        PrimaryButton(text = "Continue", onClick = onContinue)
    }
}
