/*
 * Holds one user tone decoded with kotlinx.serialization; rejectionReason and reviewedAt default
 * to null when they are absent.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class UserToneResponse(
    val userToneId: Int,
    val name: String,
    val fileUrl: String,
    val durationSec: Double,
    val source: String,
    val status: String,
    val rejectionReason: String? = null,
    val submittedAt: String,
    val reviewedAt: String? = null,
)
