/*
 * Clears the stored session in a coroutine, then notifies the caller.
 */
package com.ixderex.callcuttone.ui.screens

import com.ixderex.callcuttone.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun logOut(
    scope: CoroutineScope,
    authViewModel: AuthViewModel,
    onLoggedOut: () -> Unit
) {
    scope.launch {
        authViewModel.sessionManager.clearSession()
        // Called only after clearSession returns.
        onLoggedOut()
    }
}
