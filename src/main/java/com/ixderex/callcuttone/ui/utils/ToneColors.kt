package com.ixderex.callcuttone.ui.utils

import androidx.compose.ui.graphics.Color

// Gradient pairs (start to end) for tone tiles.
private val palette = listOf(
    0xFFF6A96A to 0xFFF7C9A3, // warm peach
    0xFF6FC3E8 to 0xFFA8DDF0, // sky blue
    0xFF63D0A6 to 0xFFA6E8CE  // mint
).map { (s, e) -> Color(s) to Color(e) }

/**
 * Stable gradient pair for a tone. Same id always maps to the same pair.
 */
fun toneGradientFor(id: Int): Pair<Color, Color> =
    palette[Math.floorMod(id, palette.size)]
