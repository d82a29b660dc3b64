/*
 * Renders one drawer row for the session at a position in an already filtered list. Selecting it
 * makes that session active in the view model and then closes the drawer in a coroutine on the
 * given scope. Opening actions records that session's id as the one whose actions are shown and
 * fills the rename draft with its current title.
 */
package ru.bririnix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bririnix.android.db.ChatSessionEntity
import ru.bririnix.android.ui.components.SessionDrawerRow

@Composable
internal fun LazyItemScope.SessionDrawerItemFromList(
    filteredSessions: List<ChatSessionEntity>,
    index: Int,
    activeSessionId: State<String?>,
    chatVm: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    sessionActionsFor: MutableState<String?>,
    renameDraft: MutableState<String>,
) {
    // index must lie within filteredSessions, or the lookup throws.
    val s = filteredSessions[index]
    val selected = s.id == activeSessionId.value
    // Remembered so the row gets the same lambda across recompositions, rebuilt only when one of
    // these keys changes.
    val onSelect = remember(chatVm, s, scope, drawerState) {
        {
            chatVm.selectSession(s.id)
            scope.launch { drawerState.close() }
        }
    }
    // Keyed only on the session object.
    val onActions = remember(s) {
        {
            sessionActionsFor.value = s.id
            renameDraft.value = s.title
        }
    }
    SessionDrawerRow(
        session = s,
        selected = selected,
        onSelect = onSelect,
        onActions = onActions,
    )
}
