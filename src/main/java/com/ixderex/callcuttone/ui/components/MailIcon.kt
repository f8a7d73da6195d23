/*
 * Draws an envelope outline on a square Canvas of iconSize: a rounded rectangle plus an open
 * V-shaped flap, both stroked in tint.
 */
package com.ixderex.callcuttone.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MailIcon(
    tint: Color,
    iconSize: Dp = 32.dp,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(iconSize)) {
        // The stroke is 0.09 of the smaller side, so a 32dp icon gets strokes of about 2.9dp.
        val strokeWidth = size.minDimension * 0.09f
        val w = size.width
        val h = size.height

        drawRoundRect(
            color = tint,
            cornerRadius = CornerRadius(w * 0.12f, w * 0.12f),
            style = Stroke(width = strokeWidth)
        )

        // The flap runs from near the left edge at 22% height down to the centre at 62% and back
        // up on the right.
        val path = Path().apply {
            moveTo(w * 0.08f, h * 0.22f)
            lineTo(w / 2f, h * 0.62f)
            lineTo(w * 0.92f, h * 0.22f)
        }
        drawPath(path = path, color = tint, style = Stroke(width = strokeWidth))
    }
}
