/*
 * Holds the same success and message fields as SimpleOkResponse, made serializable by the
 * annotation.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable data class SimpleResponse(val success: Boolean, val message: String)
