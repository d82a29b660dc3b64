/*
 * Supplies the chat destination as an invokable composable, passing the held chat view model to
 * ChatScreen along with drawer and new-chat callbacks.
 */
package ru.bririnix.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bririnix.android.ui.screens.ChatScreen

class ChatRouteContent(
    private val chatVm: ChatViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ChatScreen(
            vm = chatVm,
            onOpenDrawer = { scope.launch { drawerState.open() } },
            onNewChat = chatVm::newChat,
        )
    }
}
