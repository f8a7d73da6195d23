/*
 * Holds a country's name, dial prefix, ISO code and local-number length.
 */
package com.ixderex.callcuttone.ui.utils

data class CountryCode(
    val name: String,
    val dialCode: String,
    val isoCode: String,
    val localNumberLength: Int
)
