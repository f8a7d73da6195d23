/*
 * Wraps a Material Button at full width and 52dp height, with a pill shape and white content on
 * accent. Its content switches between the label and a spinner.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.lineColor

/**
 * Full-width accent button. While loading it shows a spinner in place of the text and takes no
 * clicks.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The button takes clicks only when enabled is true and loading is false; either condition
    // alone disables it and shows the lineColor container. The caller's modifier comes first, so
    // fillMaxWidth and height are applied after it.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accent,
            contentColor = Color.White,
            disabledContainerColor = lineColor,
            disabledContentColor = Color.White,
        ),
    ) {
        if (loading) {
            // A fixed 22dp size keeps the spinner inside the 52dp button.
            CircularProgressIndicator(color = accent, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
        } else {
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
