/*
 * Draws a tone list row in Jetpack Compose: a gradient thumbnail, title and duration text, and
 * either caller-supplied trailing content or a round play/pause button. ToneThumbnail supplies the
 * square art that ToneRow places first. The row and its button take separate click callbacks, and
 * isPlaying only switches the button's glyph, so the caller owns playback state.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.ixderex.callcuttone.ui.theme.accent
import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

/** Rounded gradient "album art" thumbnail for a tone. */
@Composable
fun ToneThumbnail(gradientStart: Color, gradientEnd: Color, size: Dp = 56.dp, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .background(Brush.linearGradient(listOf(gradientStart, gradientEnd)), RoundedCornerShape(16.dp))
    )
}

/**
 * Tapping anywhere on the row calls onClick, but tapping the 36 dp circle calls onPlayClick
 * instead, because the inner clickable handles the press before the row sees it.
 */
@Composable
fun ToneRow(
    title: String,
    durationLabel: String,
    gradientStart: Color,
    gradientEnd: Color,
    onClick: () -> Unit,
    onPlayClick: () -> Unit,
    trailing: @Composable (() -> Unit)? = null,
    highlighted: Boolean = false,
    isPlaying: Boolean = false
) {
    // indication = null turns off the press ripple, and the remembered interaction source stays
    // the same across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ToneThumbnail(gradientStart, gradientEnd)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the 56 dp thumbnail, the 14 dp
        // gap and the trailing element, which keeps the trailing element at the far end.
        Column(Modifier.weight(1f)) {
            Text(title, color = textStrong, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(durationLabel, color = textMid, fontSize = 13.sp)
        }
        // When trailing content is given, it replaces the play button entirely, so onPlayClick and
        // isPlaying then have no effect.
        if (trailing != null) {
            trailing()
        } else {
            Box(
                Modifier
                    .size(36.dp)
                    .background(accent, CircleShape)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onPlayClick),
                contentAlignment = Alignment.Center
            ) {
                if (isPlaying) {
                    // simple pause square
                    Box(Modifier.size(10.dp).background(Color.White, RoundedCornerShape(2.dp)))
                } else {
                    PlayIcon(Color.White, 12.dp)
                }
            }
        }
    }
}
