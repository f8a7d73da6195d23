/*
 * Describes one tone by id, name, category, file URL and a fractional duration, all required when
 * deserialized.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class ToneResponse(
    val toneId: Int,
    val name: String,
    val category: String,
    val fileUrl: String,
    val durationSec: Double
)
