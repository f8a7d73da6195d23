package com.ixderex.callcuttone.ui.screens

import com.ixderex.callcuttone.viewmodel.AuthViewModel

/**
 * Clears the stored session, then reports the logout to the caller.
 */
private suspend fun clearSessionAndLogOut(
    viewModel: AuthViewModel,
    onLoggedOut: () -> Unit,
) {
    // Cleared first, so whatever onLoggedOut triggers already finds no session.
    viewModel.sessionManager.clearSession()
    onLoggedOut()
}
