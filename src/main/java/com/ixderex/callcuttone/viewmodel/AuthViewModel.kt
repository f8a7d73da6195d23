package com.ixderex.callcuttone.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.network.ApiService
import com.ixderex.callcuttone.network.SendOtpRequest
import com.ixderex.callcuttone.network.UpdateProfileRequest
import com.ixderex.callcuttone.network.VerifyOtpRequest
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Manages the onboarding auth flow.
 *
 * Covers:
 *  1. Email input → sends OTP via the backend
 *  2. OTP verification → receives a token from the backend
 *  3. Saves the token + session through [SessionManager]
 *  4. Collects the user's name + optional phone number → saves it to the profile
 *
 * All network calls go through [ApiService].
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    val sessionManager = SessionManager(application)
    private val api = ApiConfig.apiService

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState

    // Holds the email between the email screen and the OTP screen
    var email: String = ""
        set(value) { field = value.trim() }

    // Optional phone number entered during profile setup
    var phoneNumber: String = ""
        set(value) { field = value.trim() }

    /**
     * Calls onResult(true) if a session is saved → skip onboarding.
     * Calls onResult(false) if no session exists → show onboarding.
     */
    fun checkExistingSession(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The result is delivered asynchronously from viewModelScope, not before this method
            // returns.
            onResult(sessionManager.isLoggedIn())
        }
    }

    /**
     * Step 1 — send OTP to the given email via our backend.
     */
    fun sendOtp(onSuccess: () -> Unit) {
        // The setter has already trimmed the email, so surrounding spaces never count against it.
        if (email.isBlank() || !email.contains("@")) {
            _uiState.value = UiState.Error("Please enter a valid email address.")
            return
        }

        // Validation failures return before this, so Loading is set only when a request is
        // actually made.
        _uiState.value = UiState.Loading

        viewModelScope.launch {
            try {
                val response = api.sendOtp(SendOtpRequest(email))
                if (response.isSuccessful && response.body()?.success == true) {
                    _uiState.value = UiState.Success
                    onSuccess()
                } else {
                    // On a non-2xx response Retrofit leaves body() null, so the default message is
                    // shown.
                    val msg = response.body()?.message ?: "Failed to send OTP. Please try again."
                    _uiState.value = UiState.Error(msg)
                }
            } catch (e: IOException) {
                _uiState.value = UiState.Error(
                    "Can't reach the server. Check that:\n" +
                    "• Your API is running on your PC\n" +
                    "• Your phone and PC are on the same WiFi\n" +
                    "• The IP in ApiConfig.kt matches your PC's IP"
                )
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Something went wrong: ${e.message}")
            }
        }
    }

    /**
     * Step 2 — verify the OTP code.
     * On success, saves the token + session.
     * Calls onSuccess(isNewUser) so the caller knows whether to show profile setup.
     */
    fun verifyOtp(otpCode: String, onSuccess: (isNewUser: Boolean) -> Unit) {
        // Only the length is checked; the code is not checked to be digits.
        if (otpCode.length != 6) {
            _uiState.value = UiState.Error("Please enter the 6-digit code.")
            return
        }

        _uiState.value = UiState.Loading

        viewModelScope.launch {
            try {
                val response = api.verifyOtp(VerifyOtpRequest(email, otpCode))
                val body = response.body()
                val token = body?.token

                // All three must hold: a 2xx status, success == true and a non-null token; any one
                // missing is treated as a failed verification.
                if (response.isSuccessful && body?.success == true && token != null) {
                    // A missing userId is saved as 0 rather than failing the login.
                    val userId = body.userId ?: 0

                    // Persist the session
                    sessionManager.saveSession(token, userId, email)

                    _uiState.value = UiState.Success
                    onSuccess(body.isNewUser)
                } else {
                    val msg = body?.message ?: "Invalid OTP code."
                    _uiState.value = UiState.Error(msg)
                }
            } catch (e: IOException) {
                _uiState.value = UiState.Error("Can't reach the server. Check your connection.")
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Something went wrong: ${e.message}")
            }
        }
    }

    /**
     * Steps 3 & 4 — save the user's name (and optionally their phone number)
     * to their profile, then cache the name locally.
     */
    fun saveProfile(fullName: String, phoneNumber: String? = null, onSuccess: () -> Unit) {
        if (fullName.isBlank()) {
            _uiState.value = UiState.Error("Please enter your name.")
            return
        }

        _uiState.value = UiState.Loading

        viewModelScope.launch {
            try {
                // A missing token ends this coroutine with an error and makes no network call.
                val token = sessionManager.getToken()
                    ?: run {
                        _uiState.value = UiState.Error("Session expired. Please log in again.")
                        return@launch
                    }

                // The stored token is sent with a "Bearer " prefix; the session holds it without
                // one.
                val response = api.updateProfile(
                    bearerToken = "Bearer $token",
                    body = UpdateProfileRequest(fullName = fullName, phoneNumber = phoneNumber)
                )

                // Only the HTTP status is checked here, not a success flag in the body.
                if (!response.isSuccessful) {
                    _uiState.value = UiState.Error("Failed to save profile. Please try again.")
                    return@launch
                }

                // Cache the name locally
                sessionManager.saveFullName(fullName)
                // The name is cached locally only after the server accepts it, so a failed request
                // leaves the old cached value.
                _uiState.value = UiState.Success
                onSuccess()

            } catch (e: IOException) {
                _uiState.value = UiState.Error("Can't reach the server. Check your connection.")
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Something went wrong: ${e.message}")
            }
        }
    }

    fun resetState() {
        _uiState.value = UiState.Idle
    }
}
