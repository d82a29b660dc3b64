/*
 * Exposes each stored setting as a Flow read from context.dataStore, with a fixed default
 * substituted while its key is absent, and offers one suspend setter per setting that writes
 * through DataStore edit. Readers and setters share only the preference store behind dataStore and
 * the keys in K. Each flow re-emits after any edit, even one to an unrelated key.
 */
package ru.bririnix.android.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * User preferences backed by DataStore:
 *  - theme (Light/Dark/System)
 *  - default model
 *  - temperature
 *  - context limit
 *  - TTS auto-play
 *  - notifications
 *  - reporting device results to the server
 */
class AppPreferences(private val context: Context) {

    /**
     * Renaming any key string orphans values already stored under the old name, so their readers
     * fall back to defaults.
     */
    private object K {
        val THEME = stringPreferencesKey("theme")
        val MODEL = stringPreferencesKey("model")
        val TEMP = floatPreferencesKey("temperature")
        val CTX_K = intPreferencesKey("context_k")
        val TTS = booleanPreferencesKey("tts")
        val NOTIF = booleanPreferencesKey("notif")
        /** Whether device results are reported back to the server. */
        val DEVICE_REPORT = booleanPreferencesKey("device_report_sse")
    }

    /**
     * Any stored value other than "light" or "dark", including "system" or no value at all, maps
     * to System.
     */
    val themeMode: Flow<ThemeMode> = context.dataStore.data.map { p ->
        when (p[K.THEME]) {
            "light" -> ThemeMode.Light
            "dark" -> ThemeMode.Dark
            else -> ThemeMode.System
        }
    }

    /**
     * Defaults are never written back, so after clearAll every flow reports these values again.
     */
    val modelName: Flow<String> = context.dataStore.data.map { it[K.MODEL] ?: "deepseek-v4-flash" }
    val temperature: Flow<Float> = context.dataStore.data.map { it[K.TEMP] ?: 0.7f }
    val contextK: Flow<Int> = context.dataStore.data.map { it[K.CTX_K] ?: 8192 }
    val ttsEnabled: Flow<Boolean> = context.dataStore.data.map { it[K.TTS] ?: false }
    val notificationsEnabled: Flow<Boolean> = context.dataStore.data.map { it[K.NOTIF] ?: true }
    val deviceReportResultsToServer: Flow<Boolean> =
        context.dataStore.data.map { it[K.DEVICE_REPORT] ?: true }

    /**
     * These strings must match those parsed in themeMode; "system" is read there through its else
     * branch.
     */
    suspend fun setTheme(mode: ThemeMode) {
        context.dataStore.edit { p ->
            p[K.THEME] = when (mode) {
                ThemeMode.Light -> "light"
                ThemeMode.Dark -> "dark"
                ThemeMode.System -> "system"
            }
        }
    }

    suspend fun setModel(name: String) { context.dataStore.edit { it[K.MODEL] = name } }
    /**
     * Temperature and context limit are stored as given, with no range check.
     */
    suspend fun setTemperature(v: Float) { context.dataStore.edit { it[K.TEMP] = v } }
    suspend fun setContextK(v: Int) { context.dataStore.edit { it[K.CTX_K] = v } }
    suspend fun setTts(v: Boolean) { context.dataStore.edit { it[K.TTS] = v } }
    suspend fun setNotifications(v: Boolean) { context.dataStore.edit { it[K.NOTIF] = v } }
    suspend fun setDeviceReportResultsToServer(v: Boolean) {
        context.dataStore.edit { it[K.DEVICE_REPORT] = v }
    }

    /** Wipe all stored prefs. */
    suspend fun clearAll() { context.dataStore.edit { it.clear() } }
}
