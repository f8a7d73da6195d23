/*
 * Renders a six-digit one-time-code entry screen tied to an AuthViewModel. Digits from the
 * on-screen keypad build a local otp string, and a local seconds counter controls when a resend is
 * allowed. The view model's uiState shows the error banner and the Verify button's loading state,
 * and verifyOtp passes its Boolean result on to onVerified.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.NumericKeypad
import com.ixderex.callcuttone.ui.components.OtpBoxRow
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import com.ixderex.callcuttone.viewmodel.UiState

import kotlinx.coroutines.delay

@Composable
fun VerifyOtpScreen(
    viewModel: AuthViewModel,
    onVerified: (Boolean) -> Unit,
    onBack: () -> Unit = {}
) {
    var otp         by remember { mutableStateOf("") }
    // Starts at 30, so resending stays disabled for the first 30 seconds after the screen opens.
    var secondsLeft by remember { mutableStateOf(30) }
    val uiState by viewModel.uiState.collectAsState()

    // Resend countdown: ticks one second each time secondsLeft changes, until it reaches zero.
    LaunchedEffect(secondsLeft) { if (secondsLeft > 0) { delay(1_000); secondsLeft-- } }
    // Intercepts the system back press and calls onBack. With the default empty lambda, back is
    // consumed and nothing happens.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 40.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        Text("Verify OTP", modifier = Modifier.fillMaxWidth(),
            color = textStrong, fontSize = 21.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text("Enter the 6-digit code sent to", modifier = Modifier.fillMaxWidth(),
            color = textMid, fontSize = 14.sp, textAlign = TextAlign.Center)
        Text(viewModel.email, modifier = Modifier.fillMaxWidth(),
            color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

        Spacer(Modifier.height(28.dp))
        OtpBoxRow(otp = otp, length = 6)

        // uiState is a delegated property, so Kotlin cannot smart-cast it; the explicit cast on
        // the next line is needed to read message.
        if (uiState is UiState.Error) {
            Spacer(Modifier.height(12.dp))
            ErrorBanner((uiState as UiState.Error).message)
        }
        Spacer(Modifier.height(16.dp))

        // With secondsLeft at 7, the label reads "Resend OTP in 00:07". The click is enabled only
        // at zero. It resets the counter to 30, which changes the LaunchedEffect key and restarts
        // the countdown, and it calls sendOtp with an empty callback.
        Text(
            if (secondsLeft > 0) "Resend OTP in 00:%02d".format(secondsLeft) else "Resend OTP",
            modifier = Modifier.fillMaxWidth().clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null,
                enabled = secondsLeft == 0) { secondsLeft = 30; viewModel.sendOtp {} },
            color = if (secondsLeft > 0) textMid else accent, fontSize = 13.sp,
            fontWeight = if (secondsLeft == 0) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center)

        Spacer(Modifier.height(20.dp))
        // Enabled only once all six digits are entered. It shows loading while uiState is Loading.
        PrimaryButton("Verify", onClick = { viewModel.verifyOtp(otp, onSuccess = onVerified) },
            loading = uiState is UiState.Loading, enabled = otp.length == 6)

        Spacer(Modifier.height(24.dp))
        // These guards keep otp between 0 and 6 characters. Digits typed past six are ignored, and
        // backspace on an empty code does nothing.
        NumericKeypad(
            onDigit     = { if (otp.length < 6) otp += it },
            onBackspace = { if (otp.isNotEmpty()) otp = otp.dropLast(1) }
        )
        Spacer(Modifier.height(16.dp))
    }
}
