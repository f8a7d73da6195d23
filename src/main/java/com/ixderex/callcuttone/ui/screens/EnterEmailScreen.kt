/*
 * Keeps the typed address in local state seeded from authViewModel.email and shows any error from
 * the view model's uiState. On Send OTP it copies the address into the view model and calls
 * sendOtp with onOtpSent. While uiState is Loading, the button shows a spinner and ignores taps.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.components.AppTextField
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.MailIcon
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import com.ixderex.callcuttone.viewmodel.UiState

/** Asks for the e-mail address the one-time code is sent to. */
@Composable
fun EnterEmailScreen(authViewModel: AuthViewModel, onOtpSent: () -> Unit) {
    // remember without a key seeds this once per composition, so coming back to the screen shows
    // the last address stored in the view model. Typing changes only this local copy.
    var email by remember { mutableStateOf(authViewModel.email) }
    val uiState by authViewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MailIcon(tint = accent, iconSize = 48.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            "Enter your email",
            modifier = Modifier.fillMaxWidth(),
            color = textStrong, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "We'll send a 6-digit code to sign you in.",
            modifier = Modifier.fillMaxWidth(),
            color = textMid, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        AppTextField(
            label = "Email Address",
            value = email,
            onValueChange = { email = it },
            placeholder = "you@example.com",
        )
        // Any Error in the shared uiState shows here, whichever screen's call set it. uiState is a
        // delegated property, so Kotlin cannot smart-cast it and the explicit cast is needed.
        if (uiState is UiState.Error) {
            Spacer(Modifier.height(12.dp))
            ErrorBanner((uiState as UiState.Error).message)
        }
        // Weight 1f takes the remaining height, which pushes the button to the bottom.
        Spacer(Modifier.weight(1f))
        // The address is written to the view model before sendOtp starts, so the view model holds
        // exactly what the user had typed at the moment of the tap.
        PrimaryButton(
            text = "Send OTP",
            onClick = {
                authViewModel.email = email
                authViewModel.sendOtp(onOtpSent)
            },
            loading = uiState is UiState.Loading,
            modifier = Modifier.padding(bottom = 32.dp),
        )
    }
}
