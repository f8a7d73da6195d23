package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

/** Answer to a phone-number lookup: the registered user behind the number and their active tone. */
@Serializable
data class CallerToneResponse(
    val found: Boolean,
    val callerName: String? = null,
    val activeTone: UserToneResponse? = null,
)
