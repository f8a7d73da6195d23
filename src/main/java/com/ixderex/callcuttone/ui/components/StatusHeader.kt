/*
 * Lays out a status block as a vertical, horizontally centered stack: a colored circle holding
 * caller-drawn content, then a title and a subtitle, each filling the width and centered, with
 * fixed gaps between them. The text colors come from the theme values textStrong and textMid.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixderex.callcuttone.ui.theme.textMid
import com.ixderex.callcuttone.ui.theme.textStrong

/**
 * Circular icon badge 96x96, bold title (24sp), and 14sp subtitle
 * centered below. The icon is supplied by the caller.
 */
@Composable
fun StatusHeader(
    iconBackground: Color,
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The background is painted in CircleShape, so iconBackground shows as a 96dp disc; the
        // background modifier does not clip the children, so the icon content is not clipped to
        // the circle.
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(iconBackground, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The slot is centered by contentAlignment, whatever size the caller's content takes.
            icon()
        }

        Spacer(modifier = Modifier.height(20.dp))

        // fillMaxWidth lets TextAlign.Center center wrapped lines across the whole column rather
        // than within the text's own width.
        Text(
            text = title,
            color = textStrong,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(10.dp))

        // The 16dp side padding makes the subtitle narrower than the title, so a long subtitle
        // wraps sooner.
        Text(
            text = subtitle,
            color = textMid,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )
    }
}
