/*
 * Draws a round accent-coloured button whose centre shows a white rounded square while isPlaying
 * is true and PlayIcon otherwise. The caller owns isPlaying; clicking only calls onClick.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixderex.callcuttone.ui.theme.accent

@Composable
fun PlayButtonCircle(
    isPlaying: Boolean,
    size: Dp = 56.dp,
    onClick: () -> Unit
) {
    // Remembered so the same source survives recomposition; with indication set to null below,
    // presses show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(size)
            .background(accent, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Inner shapes scale with size: the default 56dp gives a 15.68dp square or a 17.92dp icon.
        if (isPlaying) {
            Box(
                modifier = Modifier
                    .size(size * 0.28f)
                    .background(Color.White, RoundedCornerShape(3.dp))
            )
        } else {
            PlayIcon(tint = Color.White, size = size * 0.32f)
        }
    }
}
