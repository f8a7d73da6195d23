/*
 * Holds fixed composable lambdas that draw the text for the profile screen's buttons and dialog
 * parts. Each is stored once as a val, so it is created a single time and reused by reference.
 * Button labels are RowScope extensions, which matches the content slot a button row provides.
 * Dialog title and body pieces take no receiver. Colors come from the theme values accent, textMid
 * and textStrong, and no state is held or shared between the lambdas.
 */
package com.ixderex.callcuttone.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

// Shared composable contents used by the profile screen's dialogs and buttons.
internal object ComposableSingletonsProfileScreen {
    internal val editNameCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    /**
     * Save labels use the accent color while Cancel keeps Text's default color, so the confirming
     * choice stands out from the dismissing one.
     */
    internal val editNameSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
            color = accent,
        )
    }
    internal val editPhoneCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val editPhoneSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
            color = accent,
        )
    }
    internal val takePhotoLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Take Photo")
    }
    internal val chooseFromGalleryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choose from Gallery")
    }
    internal val photoDialogTitle: @Composable () -> Unit = {
        Text(text = "Update Profile Photo")
    }
    internal val photoDialogText: @Composable () -> Unit = {
        Text(text = "Choose how you'd like to add a photo.")
    }
    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Edit",
            color = accent,
            fontSize = 13.sp,
        )
    }
    /**
     * Clear uses textMid rather than accent, so at the same 13 sp size it reads as less prominent
     * than Edit and Share.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear",
            color = textMid,
            fontSize = 13.sp,
        )
    }
    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Share",
            color = accent,
            fontSize = 13.sp,
        )
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal val ipProtectionTitle: @Composable () -> Unit = {
        Text(text = "Intellectual Property Protection")
    }
    /**
     * Stacks three registration lines in a Column with 8 dp spacers between them, all in
     * textStrong at 14 sp. Its receiver-less type matches the other title and text lambdas rather
     * than the button labels.
     */
    internal val registrationDetails: @Composable () -> Unit = {
        Column {
            Text(
                text = "CAK Approval: CA/LCS/1205/CSP/01193/Vol.1",
                color = textStrong,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "WIPO#: PCT/KE2026/050001",
                color = textStrong,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "KIPI Utility Model#: KE/U/2025/3090",
                color = textStrong,
                fontSize = 14.sp,
            )
        }
    }
}
