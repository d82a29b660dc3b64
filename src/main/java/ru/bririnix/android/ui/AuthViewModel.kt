/*
 * Tracks sign-in state for the UI, where a stored access token counts as signed in. Login and
 * register share one path: it shows loading, calls the API, then either saves the result to
 * SessionStore or exposes the error text. Logout clears the store before resetting the state.
 */
package ru.bririnix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.bririnix.android.data.JarvisApi
import ru.bririnix.android.data.SessionStore

data class AuthUiState(
    val loggedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)

class AuthViewModel(
    private val api: JarvisApi,
    private val session: SessionStore,
) : ViewModel() {

    private val _ui = MutableStateFlow(AuthUiState())
    val ui: StateFlow<AuthUiState> = _ui.asStateFlow()

    /** A stored access token counts as signed in. */
    fun refreshFromSession() {
        _ui.value = AuthUiState(loggedIn = session.getAccessToken().isNotBlank())
    }

    fun login(email: String, password: String) = signIn { api.login(email, password) }

    fun register(email: String, username: String, password: String) =
        signIn { api.register(email, username, password) }

    private fun signIn(call: suspend () -> JarvisApi.LoginResult) {
        // Replaces the whole state, so while the request runs loggedIn reads false and any earlier
        // error reads null.
        _ui.value = AuthUiState(loading = true)
        viewModelScope.launch {
            // On success the session is saved before loggedIn turns true, so anything reacting to
            // the state finds the token already stored.
            _ui.value = runCatching { call() }.fold(
                onSuccess = { session.save(it); AuthUiState(loggedIn = true) },
                onFailure = { AuthUiState(error = it.message ?: it.toString()) },
            )
        }
    }

    fun logout() {
        session.clear()
        markSignedOut()
    }

    /** State only: the session was already cleared elsewhere (wipe all). */
    fun markSignedOut() {
        _ui.value = AuthUiState()
    }
}
