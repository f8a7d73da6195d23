/*
 * Serializable user profile: id, name and email are required, while a missing phoneNumber or
 * activeTone field decodes as null.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileResponse(
    val userId: Int,
    val fullName: String,
    val email: String,
    val phoneNumber: String? = null,
    val activeTone: UserToneResponse? = null,
)
