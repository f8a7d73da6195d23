package com.ixderex.callcuttone.network

import kotlinx.serialization.Serializable

/**
 * The capitalised names are the JSON keys the server reads. Exactly one of them is meant to be set;
 * a null one is left out of the body.
 */
@Suppress("PropertyName")
@Serializable
data class SetActiveToneRequest(
    val LibraryToneId: Int? = null,
    val UserToneId: Int? = null,
)
