/*
 * Serializable body for a profile update: the full name is required, while the phone number may be
 * left null.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val fullName: String,
    val phoneNumber: String? = null,
)
