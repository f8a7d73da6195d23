/*
 * Keeps the tone screens' state as StateFlows and fills them from the tone API. Each loading
 * action sets Loading at once, then in a viewModelScope coroutine builds a bearer header from the
 * stored token, calls the API, writes the data flow, and finally sets Success or Error. All
 * actions share one uiState, so when several overlap, the one that finishes last decides what the
 * screen shows. fetchCurrentUser never touches uiState, and resetState puts it back to Idle once a
 * result has been handled.
 */
package com.ixderex.callcuttone.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixderex.callcuttone.data.SessionManager
import com.ixderex.callcuttone.network.ApiConfig
import com.ixderex.callcuttone.network.SetActiveToneRequest
import com.ixderex.callcuttone.network.ToneResponse
import com.ixderex.callcuttone.network.UserProfileResponse
import com.ixderex.callcuttone.network.UserToneResponse
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Represents the different states your UI can be in.
// Think of it like: Idle = nothing happening yet
// Loading = waiting for server
// Success = data loaded
// Error = something went wrong
sealed class UiState {
    object Idle    : UiState()
    object Loading : UiState()
    object Success : UiState()
    /**
     * The message is shown as it stands: fixed text, a server error body, or an exception's
     * message, which may be the word null.
     */
    data class Error(val message: String) : UiState()
}

class ToneViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built from the application, so it lives as long as this view model; only authHeader reads
     * the token from it.
     */
    private val sessionManager = SessionManager(application)
    private val api = ApiConfig.apiService

    // UI state — what the screen is currently doing
    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    /**
     * Read-only view of the flow above; only this class writes to it. The same pattern holds for
     * the three flows below.
     */
    val uiState: StateFlow<UiState> = _uiState

    // Library tones
    private val _tones = MutableStateFlow<List<ToneResponse>>(emptyList())
    val tones: StateFlow<List<ToneResponse>> = _tones

    // User's own tones
    private val _myTones = MutableStateFlow<List<UserToneResponse>>(emptyList())
    val myTones: StateFlow<List<UserToneResponse>> = _myTones

    // Current user profile
    private val _currentUser = MutableStateFlow<UserProfileResponse?>(null)
    val currentUser: StateFlow<UserProfileResponse?> = _currentUser

    /**
     * Returns null when no token is stored, and every caller bails out on that; for example, token
     * abc gives "Bearer abc".
     */
    private suspend fun authHeader(): String? {
        val token = sessionManager.getToken() ?: return null
        return "Bearer $token"
    }

    fun fetchTones(category: String? = null) {
        // Set synchronously before launch, so observers see Loading even before the coroutine
        // starts.
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            try {
                val response = api.getTones(category = category)
                if (response.isSuccessful) {
                    // A successful reply with no body becomes an empty list, so the screen gets
                    // Success with no tones.
                    _tones.value = response.body() ?: emptyList()
                    _uiState.value = UiState.Success
                } else {
                    _uiState.value = UiState.Error("Failed to load tones. Please try again.")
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

    fun fetchMyTones(status: String? = null) {
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            try {
                // return@launch leaves only the coroutine, and the Error set here replaces the
                // Loading set above.
                val header = authHeader() ?: run {
                    _uiState.value = UiState.Error("Session expired. Please log in again.")
                    return@launch
                }
                val response = api.getMyTones(auth = header, status = status)
                if (response.isSuccessful) {
                    // On any failure the previous list is kept, because this is the only line that
                    // writes it.
                    _myTones.value = response.body() ?: emptyList()
                    _uiState.value = UiState.Success
                } else {
                    _uiState.value = UiState.Error("Failed to load your tones. Please try again.")
                }
            } catch (e: IOException) {
                _uiState.value = UiState.Error("Can't reach the server. Check your connection.")
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Something went wrong: ${e.message}")
            }
        }
    }

    /**
     * Leaves uiState alone, so a refresh never shows a spinner or error; with no token, a failed
     * reply, or an exception, the old profile stays.
     */
    fun fetchCurrentUser() {
        viewModelScope.launch {
            try {
                val header = authHeader() ?: return@launch
                val response = api.getCurrentUser(header)
                if (response.isSuccessful) {
                    // A successful reply with no body clears the profile to null.
                    _currentUser.value = response.body()
                }
            } catch (e: Exception) {
                // Quiet failure
            }
        }
    }

    /**
     * Both ids default to null and are sent exactly as given, so the caller chooses which one to
     * fill.
     */
    fun setActiveTone(
        libraryToneId: Int? = null,
        userToneId: Int? = null,
        onSuccess: () -> Unit
    ) {
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            try {
                val header = authHeader() ?: run {
                    _uiState.value = UiState.Error("Session expired. Please log in again.")
                    return@launch
                }
                val response = api.setActiveTone(
                    auth    = header,
                    request = SetActiveToneRequest(
                        LibraryToneId = libraryToneId,
                        UserToneId    = userToneId
                    )
                )
                if (response.isSuccessful) {
                    _uiState.value = UiState.Success
                    // This only launches another coroutine, so onSuccess runs before the refreshed
                    // profile arrives.
                    fetchCurrentUser() // Refresh the current user profile
                    // Runs only on a successful reply; it is never called on Error.
                    onSuccess()
                } else {
                    _uiState.value = UiState.Error("Failed to set active tone. Please try again.")
                }
            } catch (e: IOException) {
                _uiState.value = UiState.Error("Can't reach the server. Check your connection.")
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Something went wrong: ${e.message}")
            }
        }
    }

    fun uploadTone(
        file: File,
        name: String,
        durationSec: Double,
        source: String,
        onSuccess: () -> Unit
    ) {
        // Checked before Loading and before any network work; a name made only of whitespace also
        // counts as blank.
        if (name.isBlank()) {
            _uiState.value = UiState.Error("Please give your tone a name.")
            return
        }

        _uiState.value = UiState.Loading
        viewModelScope.launch {
            try {
                val header = authHeader() ?: run {
                    _uiState.value = UiState.Error("Session expired. Please log in again.")
                    return@launch
                }

                // Build the audio file part of the multipart request
                val requestFile = file.asRequestBody("audio/mp4".toMediaType())
                // The part is named file and carries the file's own name; the type is always
                // audio/mp4 whatever the extension.
                val audioPart   = MultipartBody.Part.createFormData("file", file.name, requestFile)

                // Build the text fields — same pattern, each as its own RequestBody
                val namePart     = name.toRequestBody("text/plain".toMediaType())
                // Sent as Kotlin's Double text, so 12.5 becomes "12.5" and 3 becomes "3.0".
                val durationPart = durationSec.toString().toRequestBody("text/plain".toMediaType())
                val sourcePart   = source.toRequestBody("text/plain".toMediaType())

                val response = api.recordOrUploadTone(
                    auth        = header,
                    file        = audioPart,
                    name        = namePart,
                    durationSec = durationPart,
                    source      = sourcePart
                )

                if (response.isSuccessful) {
                    _uiState.value = UiState.Success
                    onSuccess()
                } else {
                    // Show the server's error body when it has one
                    val errorBody = response.errorBody()?.string()
                    // The error body is read once as text; if it is null or blank, for example an
                    // empty reply, the fixed message is shown instead.
                    _uiState.value = UiState.Error(
                        errorBody?.takeIf { it.isNotBlank() }
                            ?: "Failed to save your tone. Please try again."
                    )
                }
            } catch (e: IOException) {
                _uiState.value = UiState.Error("Can't reach the server. Check your connection.")
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Something went wrong: ${e.message}")
            }
        }
    }

    // Resets the UI state back to Idle
    fun resetState() { _uiState.value = UiState.Idle }
}
