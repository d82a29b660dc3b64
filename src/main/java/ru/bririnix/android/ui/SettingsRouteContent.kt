/*
 * Supplies the settings destination as an invokable composable, showing SettingsScreen with the
 * settings and auth view models passed in at construction.
 */
package ru.bririnix.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.bririnix.android.ui.screens.SettingsScreen

class SettingsRouteContent(
    private val settingsVm: SettingsViewModel,
    private val authVm: AuthViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SettingsScreen(settingsVm, authVm)
    }
}
