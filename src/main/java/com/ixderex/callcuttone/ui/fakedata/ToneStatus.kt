package com.ixderex.callcuttone.ui.fakedata

/**
 * Placeholder status for the My Tones flow: PENDING / APPROVED / REJECTED.
 */
enum class ToneStatus { PENDING, APPROVED, REJECTED }
