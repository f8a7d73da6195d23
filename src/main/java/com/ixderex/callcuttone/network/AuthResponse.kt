/*
 * Result of verifyOtp; the fields are optional when a login fails.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val userId: Int? = null,
    val isNewUser: Boolean = false
)
