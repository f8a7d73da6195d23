/*
 * Ordered steps of a permission flow, ending with a DONE marker.
 */
package com.ixderex.callcuttone.ui.screens

enum class PermStep {
    PHONE_STATE,
    PHONE_NUMBERS,
    CALL_LOG,
    NOTIFICATIONS,
    DONE
}
