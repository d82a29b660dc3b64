/*
 * Supplies the device-tools destination as an invokable composable extension on
 * AnimatedContentScope that shows DeviceToolsScreen for the view model passed at construction.
 */
package ru.bririnix.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.bririnix.android.ui.screens.DeviceToolsScreen

class DeviceToolsRouteContent(
    private val deviceVm: DeviceToolsViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        DeviceToolsScreen(deviceVm)
    }
}
