/*
 * Holds the VPS connection form: host, user, password and SSH key, kept in saveable state and
 * passed to VpsViewModel.connect. Disconnect takes no input. VpsViewModel's ui flow drives the
 * status line, the error text, the busy lock on both buttons and the last server response. "Send
 * to chat" passes that response to ChatViewModel.send and then calls onGoChat, so the caller
 * switches to the chat with the message already on its way.
 */
package ru.bririnix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ru.bririnix.android.R
import ru.bririnix.android.ui.ChatViewModel
import ru.bririnix.android.ui.VpsViewModel
import ru.bririnix.android.ui.components.FormField
import ru.bririnix.android.ui.components.SectionCard

/** The VPS card: connect, disconnect, the status and the last answer, which can go to the chat. */
@Composable
fun WorkScreen(chatVm: ChatViewModel, vpsVm: VpsViewModel, onGoChat: () -> Unit) {
    // Only connected, busy, error and response are read. Every change to them recomposes the card.
    val state by vpsVm.ui.collectAsState()
    var host by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var key by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        SectionCard(title = stringResource(R.string.vps_title), subtitle = stringResource(R.string.vps_section_hint)) {
            FormField(host, { host = it }, R.string.vps_host)
            FormField(user, { user = it }, R.string.vps_user)
            FormField(password, { password = it }, R.string.vps_password, secret = true)
            // Multi-line because a pasted key may span several lines. The other fields stay
            // single-line.
            FormField(key, { key = it }, R.string.vps_ssh_key, singleLine = false)
            // Only two states are shown: connected, or idle for anything else, including after a
            // failed connect.
            Text(
                stringResource(if (state.connected) R.string.vps_status_ok else R.string.vps_status_idle),
                style = MaterialTheme.typography.labelLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Fields are passed as typed, blank ones included. WorkTest shows a blank password
                // left out of the request body, so that choice is made past this screen.
                Button(onClick = { vpsVm.connect(host, user, password, key) }, enabled = !state.busy) {
                    Text(stringResource(R.string.connect))
                }
                // Both buttons share the busy flag, so neither can be pressed while a connect or
                // disconnect is running.
                OutlinedButton(onClick = vpsVm::disconnect, enabled = !state.busy) {
                    Text(stringResource(R.string.disconnect))
                }
            }
            state.error?.let {
                Text(stringResource(R.string.error_label, it), color = MaterialTheme.colorScheme.error)
            }
            // The last response stays on screen until the view model replaces it. After a
            // disconnect, WorkTest sees the raw {"connected":false} body here.
            state.response?.let { response ->
                Text(stringResource(R.string.vps_response_label), style = MaterialTheme.typography.labelLarge)
                Text(response, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                // send runs before navigation, so the message is already queued when the chat
                // screen appears.
                TextButton(
                    onClick = {
                        chatVm.send(response)
                        onGoChat()
                    },
                ) { Text(stringResource(R.string.send_to_chat)) }
            }
        }
    }
}

