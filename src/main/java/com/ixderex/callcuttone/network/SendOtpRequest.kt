/*
 * JSON body holding only the email address the one-time code is sent to.
 */
package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpRequest(val email: String)
