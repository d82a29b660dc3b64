/*
 * Builds each view model with its dependencies from the shared AppContainer, choosing the
 * constructor by the requested class.
 */
package ru.bririnix.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.bririnix.android.di.AppContainer

class VmFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = with(container) {
        // An unlisted class throws IllegalStateException, and the unchecked cast holds because
        // each branch builds exactly the class asked for.
        when (modelClass) {
            AuthViewModel::class.java -> AuthViewModel(api, session)
            ChatViewModel::class.java -> ChatViewModel(repo, api, prefs)
            VpsViewModel::class.java -> VpsViewModel(api)
            SettingsViewModel::class.java -> SettingsViewModel(session, api, prefs, repo)
            DeviceToolsViewModel::class.java -> DeviceToolsViewModel()
            else -> error("Unknown view model: $modelClass")
        } as T
    }
}
