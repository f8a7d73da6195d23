package com.ixderex.callcuttone.ui.utils

/**
 * Phone number detected for an active SIM, with a label for its slot.
 */
data class DetectedSimNumber(
    val slotLabel: String,
    val phoneNumber: String
)
