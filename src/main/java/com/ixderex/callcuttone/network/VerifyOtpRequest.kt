/*
 * Pairs an email with its OTP code in a kotlinx-serializable class.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyOtpRequest(
    val email: String,
    val otpCode: String,
)
