/*
 * Top-level Color constants shared by the UI. Each literal is ARGB with alpha FF, so every colour
 * is fully opaque. The comment below groups them by role.
 */
package com.ixderex.callcuttone.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: a purple accent family (as the splash and avatar gradients), three text
// strengths, a divider line and the three status colours.
val accent = Color(0xFF6C4FD8)
val accentMid = Color(0xFF9A86EC)
val accentSoft = Color(0xFFEEEBFB)
val textStrong = Color(0xFF1E1B2E)
val textMid = Color(0xFF5F5B73)
val textFaint = Color(0xFF8E8AA3)
val lineColor = Color(0xFFE3E0EE)
val greenColor = Color(0xFF2E9E62)
val redColor = Color(0xFFD93A3A)
val amberColor = Color(0xFFC98A0B)
