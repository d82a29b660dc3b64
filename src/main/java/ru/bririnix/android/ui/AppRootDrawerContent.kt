/*
 * Renders the chat drawer: a search field above a lazy list of sessions that arrive already
 * filtered. The parent's edit state comes in as plain values and callbacks. ForwardingState wraps
 * them as MutableState objects, so each item can read and set them like local state. The small
 * text composables supply button labels from string resources.
 */
package ru.bririnix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.bririnix.android.R
import ru.bririnix.android.db.ChatSessionEntity
import ru.bririnix.android.ui.components.FormField

/** The session drawer: a search field and the sessions, each opening AppRoot's actions dialog. */
@Composable
fun AppRootDrawerContent(
    filtered: List<ChatSessionEntity>,
    activeSessionId: String?,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    chatVm: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    editSessionId: String?,
    editTitle: String,
    onTitleChange: (String) -> Unit,
    onOpenRename: (String) -> Unit,
) {
    // Wrapped so that code holding this State always reads the latest active id, even if it
    // captured the State before a recomposition.
    val active = rememberUpdatedState(activeSessionId)
    // Writes go to AppRoot's state through its callbacks.
    val actionsFor = ForwardingState({ editSessionId }) { id: String? -> id?.let(onOpenRename) }
    val renameDraft = ForwardingState({ editTitle }, onTitleChange)
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FormField(searchQuery, onSearchChange, R.string.search_chats)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Items are keyed by session id, so they keep their state when pinning or a newer
            // update reorders the list.
            items(filtered.size, key = { filtered[it].id }) { index ->
                SessionDrawerItemFromList(filtered, index, active, chatVm, scope, drawerState, actionsFor, renameDraft)
            }
        }
    }
}

/**
 * Every read calls read and every write calls write, so no value is stored here; a new instance
 * made in each composition sees the current parameters.
 */
private class ForwardingState<T>(
    private val read: () -> T,
    private val write: (T) -> Unit,
) : MutableState<T> {
    override var value: T
        get() = read()
        set(v) = write(v)

    override fun component1(): T = value
    /**
     * Lets callers destructure the state into a value and a setter, as with mutableStateOf.
     */
    override fun component2(): (T) -> Unit = write
}

@Composable
fun RenameButtonText() = Text(stringResource(R.string.rename))

@Composable
fun CancelButtonText() = Text(stringResource(R.string.cancel))

@Composable
fun PinButtonText(pinned: Boolean) = Text(stringResource(if (pinned) R.string.unpin else R.string.pin))

@Composable
fun DeleteButtonText() = Text(stringResource(R.string.delete))
