/*
 * Keeps the login session and a call-detection toggle in one Preferences DataStore file named
 * "session". Every write goes through a suspend edit transaction. Reads either observe the store
 * as Flows or take one current snapshot with first(). Logging out wipes the whole store, not just
 * the session keys.
 */
package com.ixderex.callcuttone.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives every SessionManager the same DataStore instance, since the library
 * rejects several active instances for one file.
 */
val Context.dataStore by preferencesDataStore(name = "session")

class SessionManager(private val context: Context) {

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("jwt_token")
        private val KEY_USER_ID = intPreferencesKey("user_id")
        private val KEY_EMAIL = stringPreferencesKey("user_email")
        private val KEY_FULL_NAME = stringPreferencesKey("full_name")
        private val KEY_CALL_DETECTION_ENABLED = booleanPreferencesKey("call_detection_enabled")
    }

    // Flujos para observar cambios automáticamente
    val tokenFlow: Flow<String?> = context.dataStore.data
        .map { it[KEY_TOKEN] }

    // A missing key maps to false, so detection stays off until setCallDetectionEnabled runs.
    val callDetectionEnabledFlow: Flow<Boolean> = context.dataStore.data
        .map { it[KEY_CALL_DETECTION_ENABLED] ?: false }

    // Guardar datos de la sesión
    suspend fun saveSession(token: String, userId: Int, email: String) {
        // All three values are written in one atomic edit, so observers never see a token without
        // its user id and email.
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER_ID] = userId
            prefs[KEY_EMAIL] = email
        }
    }

    suspend fun saveFullName(fullName: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_FULL_NAME] = fullName
        }
    }

    // Guardar preferencia de detección de llamadas
    suspend fun setCallDetectionEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_CALL_DETECTION_ENABLED] = enabled
        }
    }

    suspend fun isCallDetectionEnabled(): Boolean {
        return context.dataStore.data.first()[KEY_CALL_DETECTION_ENABLED] ?: false
    }

    // Obtener el token guardado
    suspend fun getToken(): String? {
        return context.dataStore.data.first()[KEY_TOKEN]
    }

    // Obtener email
    suspend fun getEmail(): String? {
        return context.dataStore.data.first()[KEY_EMAIL]
    }

    // Obtener nombre completo
    suspend fun getFullName(): String? {
        return context.dataStore.data.first()[KEY_FULL_NAME]
    }

    // Verificar si hay sesión activa
    suspend fun isLoggedIn(): Boolean {
        // Login status only checks that a token key exists; the token itself is not validated
        // here.
        return getToken() != null
    }

    // Borrar datos de la sesión
    suspend fun clearSession() {
        // This also removes the full name and the call-detection flag, which then reads as false
        // again.
        context.dataStore.edit { it.clear() }
    }
}
