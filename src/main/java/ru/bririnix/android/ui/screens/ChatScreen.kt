/*
 * Renders the chat: a top bar that opens the drawer or starts a new chat, the selected session's
 * messages as bubbles, and an input row whose button sends or stops. Messages and streaming come
 * from ChatViewModel's state flows. A reply written to storage while it streams therefore appears
 * here and grows in place. The list scrolls to the newest message whenever one is added or the
 * last one grows longer.
 */
package ru.bririnix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bririnix.android.R
import ru.bririnix.android.ui.ChatViewModel

@Composable
fun ChatScreen(vm: ChatViewModel, onOpenDrawer: () -> Unit, onNewChat: () -> Unit) {
    val messages by vm.messages.collectAsState()
    val streaming by vm.streaming.collectAsState()
    // rememberSaveable keeps an unsent draft across configuration changes such as rotation.
    var input by rememberSaveable { mutableStateOf("") }
    // Remembered at the top of the screen, so the scroll state outlives the list being left out
    // while there are no messages.
    val listState = rememberLazyListState()
    // Follows the newest message as it arrives and grows.
    LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
        // The guard is needed because lastIndex is -1 for an empty list; scrollToItem jumps to the
        // item without animating.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer) {
                Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.session_history))
            }
            Text(
                stringResource(R.string.app_name),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onNewChat) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.new_chat))
            }
        }
        // With no messages, a centred title takes the space the list would fill, so the input row
        // stays at the bottom.
        if (messages.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.empty_chat_title), style = MaterialTheme.typography.titleLarge)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by message id, so the streaming reply keeps its place in the list while
                // its content is rewritten.
                items(messages, key = { it.id }) { m ->
                    val mine = m.role == "user"
                    // Only the user role is aligned to the end in the primary container colour;
                    // every other role, including assistant, sits at the start.
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        // Bubbles are capped at 320 dp wide, so long messages wrap instead of
                        // spanning the screen.
                        Surface(
                            modifier = Modifier.widthIn(max = 320.dp),
                            shape = MaterialTheme.shapes.large,
                            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Text(m.content, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field grows up to five lines and then scrolls inside itself.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.input_placeholder)) },
                maxLines = 5,
            )
            // While a reply streams, the stop button replaces send, so send() is not called from
            // here mid-stream.
            if (streaming) {
                IconButton(onClick = vm::stop) {
                    Icon(Icons.Filled.Stop, contentDescription = stringResource(R.string.stop))
                }
            } else {
                // Disabled for blank input; the draft is cleared right after the call, and send()
                // trims the text before storing it.
                IconButton(
                    onClick = {
                        vm.send(input)
                        input = ""
                    },
                    enabled = input.isNotBlank(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
                }
            }
        }
    }
}
