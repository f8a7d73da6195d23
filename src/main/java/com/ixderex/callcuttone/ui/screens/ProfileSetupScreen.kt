/*
 * Collects a full name in local state. On Continue it calls saveProfile with that name, the phone
 * number already held by the view model, and onComplete as the success callback. The view model's
 * shared uiState drives both the error banner and the button's loading spinner.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.components.AppTextField
import com.ixderex.callcuttone.ui.components.ErrorBanner
import com.ixderex.callcuttone.ui.components.PrimaryButton
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong
import com.ixderex.callcuttone.viewmodel.AuthViewModel
import com.ixderex.callcuttone.viewmodel.UiState

/** First login: the user's full name, saved with the phone number chosen before the email step. */
@Composable
fun ProfileSetupScreen(authViewModel: AuthViewModel, onComplete: () -> Unit) {
    // Starts empty on every entry; nothing is read back from the view model.
    var fullName by remember { mutableStateOf("") }
    val uiState by authViewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 60.dp),
    ) {
        Text(
            "Set up your profile",
            modifier = Modifier.fillMaxWidth(),
            color = textStrong, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Tell people who you are when your tone plays.",
            modifier = Modifier.fillMaxWidth(),
            color = textMid, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        AppTextField(
            label = "Full Name",
            value = fullName,
            onValueChange = { fullName = it },
            placeholder = "Your Name",
        )
        // The cast is explicit because uiState is delegated and cannot be smart-cast. An Error
        // left over from an earlier step on the same view model also shows here.
        if (uiState is UiState.Error) {
            Spacer(Modifier.height(12.dp))
            ErrorBanner((uiState as UiState.Error).message)
        }
        // Takes the spare height so that Continue sits at the bottom.
        Spacer(Modifier.weight(1f))
        // The name is passed exactly as typed. A blank phone number, whether empty or spaces only,
        // is sent as null, while any other value passes unchanged. Loading disables the button, so
        // a second tap cannot start another save.
        PrimaryButton(
            text = "Continue",
            onClick = {
                authViewModel.saveProfile(
                    fullName = fullName,
                    phoneNumber = authViewModel.phoneNumber.ifBlank { null },
                    onSuccess = onComplete,
                )
            },
            loading = uiState is UiState.Loading,
            modifier = Modifier.padding(bottom = 32.dp),
        )
    }
}
