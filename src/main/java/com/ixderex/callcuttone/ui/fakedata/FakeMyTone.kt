package com.ixderex.callcuttone.ui.fakedata

import androidx.compose.ui.graphics.Color

/** An upload shown on the My Tones tab. Same visual fields as [FakeTone] plus a status. */
data class FakeMyTone(
    val id: String,
    val title: String,
    val durationLabel: String,
    val status: ToneStatus,
    val gradientStart: Color,
    val gradientEnd: Color,
    val rejectionReason: String? = null,
    val submittedOn: String? = null,
)
