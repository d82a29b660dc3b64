/*
 * Supplies the work destination as an invokable composable, showing WorkScreen with the chat and
 * VPS view models and a callback to the chat route.
 */
package ru.bririnix.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.bririnix.android.ui.navigation.AppRoute
import ru.bririnix.android.ui.screens.WorkScreen

class WorkRouteContent(
    private val chatVm: ChatViewModel,
    private val vpsVm: VpsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        WorkScreen(
            chatVm = chatVm,
            vpsVm = vpsVm,
            onGoChat = { navController.navigate(AppRoute.Chat.route) },
        )
    }
}
