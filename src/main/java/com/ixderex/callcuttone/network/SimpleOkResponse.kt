/*
 * Carries a success flag and a message, which kotlinx.serialization encodes and decodes through
 * its generated serializer.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOkResponse(val success: Boolean, val message: String)
