/*
 * Holds the VPS connection panel's state and runs status, connect and disconnect requests through
 * one helper. The status is requested as soon as the view model is created. Each request marks the
 * state busy and clears the old error.
 */
package ru.bririnix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.bririnix.android.data.JarvisApi

data class VpsUiState(
    val connected: Boolean = false,
    val busy: Boolean = false,
    val response: String? = null,
    val error: String? = null,
)

class VpsViewModel(private val api: JarvisApi) : ViewModel() {

    private val _ui = MutableStateFlow(VpsUiState())
    val ui: StateFlow<VpsUiState> = _ui.asStateFlow()

    init {
        call { api.vpsStatus() }
    }

    /**
     * Host and user are trimmed, while password and key are passed exactly as typed.
     */
    fun connect(host: String, user: String, password: String, key: String) =
        call { api.vpsConnect(host.trim(), user.trim(), password, key) }

    fun disconnect() = call { api.vpsDisconnect() }

    /** The last answer is kept as text; a failure keeps the state and shows the error. */
    private fun call(request: suspend () -> JsonObject) {
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // A success replaces the whole state, which also clears busy and error; connected is
            // true only when the reply's connected field is true.
            runCatching { request() }
                .onSuccess { o ->
                    _ui.value = VpsUiState(connected = o.get("connected")?.asBoolean == true, response = o.toString())
                }
                .onFailure { e -> _ui.update { it.copy(busy = false, error = e.message ?: e.toString()) } }
        }
    }
}
