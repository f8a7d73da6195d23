/*
 * Shows a message in red text over a rounded, 10% opacity red box that spans the full width.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixderex.callcuttone.ui.theme.redColor

@Composable
fun ErrorBanner(message: String) {
    // The background is applied before the padding, so the tint also covers the 14dp by 10dp inset
    // around the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(redColor.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(message, color = redColor, fontSize = 13.sp)
    }
}
