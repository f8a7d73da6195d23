/*
 * Switches call detection on in the session manager from a coroutine.
 */
package com.ixderex.callcuttone.ui.screens

import com.ixderex.callcuttone.data.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun enableCallDetection(
    scope: CoroutineScope,
    sessionManager: SessionManager
) {
    // Returns before the setting is saved.
    scope.launch {
        sessionManager.setCallDetectionEnabled(true)
    }
}
