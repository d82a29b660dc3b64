/*
 * Shows saved app settings to a settings screen as StateFlows and writes changes back through
 * AppPreferences, launching each write in viewModelScope. Setters change nothing in memory: new
 * values reach the screen only when the preference flows emit again. The profile is held only in
 * memory and loads on demand. wipeAll clears the session, the repository tables and the
 * preferences, in that order, before calling back.
 */
package ru.bririnix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.bririnix.android.data.AppPreferences
import ru.bririnix.android.data.ChatRepository
import ru.bririnix.android.data.JarvisApi
import ru.bririnix.android.data.SessionStore
import ru.bririnix.android.data.ThemeMode

class SettingsViewModel(
    private val session: SessionStore,
    private val api: JarvisApi,
    private val prefs: AppPreferences,
    private val repo: ChatRepository,
) : ViewModel() {

    /**
     * Each initial value shows only until the preference flow first emits; collection stops 5,000
     * ms after the last subscriber leaves, so a quick rotation keeps it running.
     */
    val themeMode = prefs.themeMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.System)
    val modelName = prefs.modelName.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "deepseek-v4-flash")
    val temperature = prefs.temperature.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.7f)
    val contextK = prefs.contextK.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 8192)
    val ttsEnabled = prefs.ttsEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val notificationsEnabled = prefs.notificationsEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val deviceReportResultsToServer = prefs.deviceReportResultsToServer.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), true
    )

    private val _profile = MutableStateFlow<JarvisApi.UserMe?>(null)
    val profile: StateFlow<JarvisApi.UserMe?> = _profile.asStateFlow()

    /**
     * Overlapping calls each launch a request, and whichever finishes last sets the profile.
     */
    fun refreshProfile() {
        viewModelScope.launch {
            // A failed request leaves the profile empty
            _profile.value = runCatching { api.me() }.getOrNull()
        }
    }

    fun setTheme(mode: ThemeMode) {
        viewModelScope.launch { prefs.setTheme(mode) }
    }

    fun setModel(name: String) {
        viewModelScope.launch { prefs.setModel(name) }
    }

    fun setTemperature(v: Float) {
        viewModelScope.launch { prefs.setTemperature(v) }
    }

    fun setContextK(v: Int) {
        viewModelScope.launch { prefs.setContextK(v) }
    }

    fun setTts(v: Boolean) {
        viewModelScope.launch { prefs.setTts(v) }
    }

    fun setNotifications(v: Boolean) {
        viewModelScope.launch { prefs.setNotifications(v) }
    }

    fun setDeviceReportResultsToServer(v: Boolean) {
        viewModelScope.launch {
            prefs.setDeviceReportResultsToServer(v)
        }
    }

    /**
     * The steps run in sequence in one coroutine: if any clear throws, or the scope is cancelled,
     * the later steps and onDone are skipped.
     */
    fun wipeAll(onDone: () -> Unit) {
        viewModelScope.launch {
            session.clear()
            repo.clearAllTables()
            prefs.clearAll()
            // The profile lives only in this flow, so it is reset here rather than by the store
            // clears.
            _profile.value = null
            onDone()
        }
    }
}
