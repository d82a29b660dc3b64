/*
 * Builds the signed-in shell of the app: until the auth view model reports a login it shows only
 * the login screen, then it sets up the chat, work, device and settings view models, a session
 * drawer and a tab bar over a navigation host. AppRoot owns the UI state shared by the drawer, the
 * content and the session actions dialog (search text, the session being edited and its draft
 * title) and passes it down as values plus callbacks. AppRootContent draws the offline banner,
 * TopTabs and the NavHost, and every tab press goes through one navigate call. Chat errors go from
 * the chat view model to a snackbar and are then cleared.
 */
package ru.bririnix.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.CoroutineScope
import ru.bririnix.android.R
import ru.bririnix.android.data.connectivityFlow
import ru.bririnix.android.di.AppContainer
import ru.bririnix.android.ui.navigation.AppRoute
import ru.bririnix.android.ui.screens.LoginScreen

/**
 * Renders either the login screen or the whole app for the given container. The auth view model is
 * read first, and nothing below the login check runs while signed out, so the other view models
 * are not requested until login.
 */
@Composable
fun AppRoot(container: AppContainer) {
    // Keyed on the container, so the factory is rebuilt only when a different container is passed;
    // viewModel() uses the factory only when its store has no instance of the requested class yet.
    val factory = remember(container) { VmFactory(container) }
    val authVm: AuthViewModel = viewModel(factory = factory)
    val authState by authVm.ui.collectAsState()
    // Keyed on Unit, so the session refresh runs once when AppRoot enters composition, not on each
    // recomposition; it sits above the login check so it also runs while signed out.
    LaunchedEffect(Unit) { authVm.refreshFromSession() }

    // Returning early skips every later call in this composition; once loggedIn turns true, the
    // next recomposition continues past this point.
    if (!authState.loggedIn) {
        LoginScreen(authVm)
        return
    }

    val chatVm: ChatViewModel = viewModel(factory = factory)
    val vpsVm: VpsViewModel = viewModel(factory = factory)
    val settingsVm: SettingsViewModel = viewModel(factory = factory)
    val deviceVm: DeviceToolsViewModel = viewModel(factory = factory)
    val sessions by chatVm.sessions.collectAsState()
    val activeSessionId by chatVm.sessionId.collectAsState()
    val chatError by chatVm.error.collectAsState()
    // The list order is the tab order in TopTabs, and the first route matches the NavHost start
    // destination.
    val destinations = listOf(
        TopDestination(AppRoute.Chat, R.string.tab_chats, Icons.Filled.ChatBubbleOutline),
        TopDestination(AppRoute.Work, R.string.tab_work, Icons.Filled.Workspaces),
        TopDestination(AppRoute.Device, R.string.tab_device, Icons.Filled.DevicesOther),
        TopDestination(AppRoute.Settings, R.string.tab_settings, Icons.Filled.Settings),
    )
    val navController = rememberNavController()
    val navBackStack by navController.currentBackStackEntryAsState()
    // The back stack entry is null before the NavHost has set its graph, so on that first frame
    // the Chat route is used and the Chat tab shows as selected.
    val currentRoute = navBackStack?.destination?.route ?: AppRoute.Chat.route
    // initial = true keeps the offline banner hidden until the flow emits its first value.
    val online by connectivityFlow(container.repo.appContext).collectAsState(initial = true)
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // rememberSaveable keeps the search text across configuration changes; the edit state below
    // uses plain remember, so it is reset then and the dialog closes.
    var sessionSearch by rememberSaveable { mutableStateOf("") }
    // A non-null id is what opens the session actions dialog at the end of AppRoot.
    var editSessionId by remember { mutableStateOf<String?>(null) }
    var editSessionTitle by remember { mutableStateOf("") }

    // Keyed on the error value: showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is clearError called. A different error arriving meanwhile changes the
    // key, cancels this run and shows the newer message instead.
    LaunchedEffect(chatError) {
        chatError?.let {
            snack.showSnackbar(it)
            chatVm.clearError()
        }
    }

    // contains with an empty query is true, so an empty search box lists every session; the query
    // "ab" keeps titles such as "Lab notes" or "ABOUT".
    val filteredSessions = sessions.filter { it.title.contains(sessionSearch, ignoreCase = true) }
    // Also gates the drawer gestures: on any other tab the drawer can't be swiped open.
    val chatSelected = currentRoute == AppRoute.Chat.route

    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = chatSelected,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = MaterialTheme.colorScheme.background) {
                // The drawer gets the filtered list, so the search box narrows what it shows; its
                // callbacks write back into the state held in AppRoot.
                AppRootDrawerContent(
                    filtered = filteredSessions,
                    activeSessionId = activeSessionId,
                    searchQuery = sessionSearch,
                    onSearchChange = { sessionSearch = it },
                    chatVm = chatVm,
                    scope = scope,
                    drawerState = drawerState,
                    editSessionId = editSessionId,
                    editTitle = editSessionTitle,
                    onTitleChange = { editSessionTitle = it },
                    onOpenRename = {
                        editSessionId = it
                        editSessionTitle = it
                    },
                )
            }
        },
    ) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            snackbarHost = { SnackbarHost(snack) },
        ) { padding ->
            AppRootContent(
                padding = padding,
                topDestinations = destinations,
                currentRoute = currentRoute,
                navController = navController,
                vpsVm = vpsVm,
                deviceVm = deviceVm,
                settingsVm = settingsVm,
                chatVm = chatVm,
                authVm = authVm,
                scope = scope,
                drawerState = drawerState,
                online = online,
            )
        }
    }

    // Actions dialog for the session picked in the drawer: rename, pin, delete.
    if (editSessionId != null) {
        // A delegated var can't be smart-cast, so the id is read into a local after the null
        // check.
        val sid = editSessionId!!
        // The lookup uses the full list, not the filtered one, so a session hidden by the search
        // can still be edited; if no session has that id, no dialog is drawn.
        val sess = sessions.firstOrNull { it.id == sid }
        if (sess != null) {
            // Dismissing, Cancel, Rename and Delete all set editSessionId to null to close the
            // dialog; pinning does not.
            AlertDialog(
                onDismissRequest = { editSessionId = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            chatVm.renameSession(sess.id, editSessionTitle)
                            editSessionId = null
                        },
                    ) { RenameButtonText() }
                },
                dismissButton = {
                    TextButton(onClick = { editSessionId = null }) { CancelButtonText() }
                },
                title = { Text(sess.title) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = editSessionTitle,
                            onValueChange = { editSessionTitle = it },
                            label = { Text(stringResource(R.string.rename)) },
                            singleLine = true,
                        )
                        // Pinning leaves the dialog open; sess.pinned and the button label change
                        // only when the sessions flow emits the updated session.
                        TextButton(
                            onClick = { chatVm.pinSession(sess.id, !sess.pinned) },
                        ) { PinButtonText(sess.pinned) }
                        // Clearing editSessionId in the same click closes the dialog together with
                        // the delete request.
                        TextButton(
                            onClick = {
                                chatVm.deleteSession(sess.id)
                                editSessionId = null
                            },
                        ) { DeleteButtonText() }
                    }
                },
            )
        }
    }
}

/** The offline banner, the tabs and the four routes. */
@Composable
fun AppRootContent(
    padding: PaddingValues,
    topDestinations: List<TopDestination>,
    currentRoute: String,
    navController: NavHostController,
    vpsVm: VpsViewModel,
    deviceVm: DeviceToolsViewModel,
    settingsVm: SettingsViewModel,
    chatVm: ChatViewModel,
    authVm: AuthViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    online: Boolean,
) {
    // The Scaffold padding is applied once here, so the banner, the tabs and the NavHost all sit
    // inside it.
    Column(modifier = Modifier.padding(padding).fillMaxSize()) {
        // The banner takes space above the tabs only while offline.
        if (!online) {
            Text(
                text = stringResource(R.string.offline_banner),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
        TopTabs(topDestinations, currentRoute) { route ->
            // One copy of each tab on the back stack; a tab comes back as it was left.
            navController.navigate(route) {
                // Popping to the start destination keeps Chat at the bottom of the stack, so Back
                // from any tab returns to Chat instead of retracing every tab visited.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                // Stops a second copy being pushed when the tab already shown is tapped again.
                launchSingleTop = true
                restoreState = true
            }
        }
        // weight(1f) gives the host whatever height is left after the banner and the tabs.
        NavHost(
            navController = navController,
            startDestination = AppRoute.Chat.route,
            modifier = Modifier.weight(1f),
        ) {
            // Each route wraps the view models it needs in a route content object and calls its
            // invoke with the back stack entry; Chat also gets the scope and drawer state, Work
            // the nav controller.
            composable(AppRoute.Chat.route) { with(ChatRouteContent(chatVm, scope, drawerState)) { invoke(it) } }
            composable(AppRoute.Work.route) { with(WorkRouteContent(chatVm, vpsVm, navController)) { invoke(it) } }
            composable(AppRoute.Device.route) { with(DeviceToolsRouteContent(deviceVm)) { invoke(it) } }
            composable(AppRoute.Settings.route) { with(SettingsRouteContent(settingsVm, authVm)) { invoke(it) } }
        }
    }
}

/**
 * Draws one tab per destination and reports a press through onNavigate with the route string; it
 * holds no state of its own, so the highlight follows currentRoute.
 */
@Composable
private fun TopTabs(
    destinations: List<TopDestination>,
    currentRoute: String,
    onNavigate: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is a plain string compare, so a current route that no destination has leaves
        // every tab unselected.
        destinations.forEach { dest ->
            val selected = currentRoute == dest.route.route
            val iconTint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            // weight(1f) on each Surface splits the row evenly: with four tabs and three 8.dp
            // gaps, each tab gets a quarter of the width left after 24.dp.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onNavigate(dest.route.route) },
                shape = MaterialTheme.shapes.large,
                color = if (selected) {
                    // A selected tab gets a faint primary fill at 14% alpha and a 28% primary
                    // border; the others use surfaceContainer with an 18% outline.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                },
                border = BorderStroke(
                    1.dp,
                    if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
                ),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // contentDescription is null because the text label beside the icon already
                    // names the tab.
                    Icon(dest.icon, contentDescription = null, tint = iconTint)
                    // maxLines = 1 keeps every tab one line high when a label is long.
                    Text(
                        text = stringResource(dest.titleRes),
                        modifier = Modifier.padding(start = 6.dp),
                        color = iconTint,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
