package com.ixderex.callcuttone.ui.fakedata

import androidx.compose.ui.graphics.Color

/** A curated tone shown in the ringtone Library grid. Pure UI placeholder. */
data class FakeTone(
    val id: String,
    val title: String,
    val durationLabel: String,   // shown as-is, e.g. "3.6 sec"
    val category: String,
    val gradientStart: Color,
    val gradientEnd: Color,
)
