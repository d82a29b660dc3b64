/*
 * Draws one session row in the drawer. Tapping anywhere on the row selects the session, and a
 * trailing menu button opens its actions. A pin icon marks pinned sessions, and the selected row
 * is highlighted in the secondary container colour.
 */
package ru.bririnix.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.bririnix.android.R
import ru.bririnix.android.db.ChatSessionEntity

@Composable
fun SessionDrawerRow(
    session: ChatSessionEntity,
    selected: Boolean,
    onSelect: () -> Any,
    onActions: () -> Unit,
) {
    // The click handler's return value is ignored, so onSelect may return anything.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onSelect() },
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.background,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (session.pinned) {
                Icon(Icons.Filled.PushPin, contentDescription = stringResource(R.string.pin))
            }
            // weight(1f) gives the title all the space between the icon and the button, and a long
            // title stays on one line and ends in an ellipsis.
            Text(
                text = session.title,
                modifier = Modifier.weight(1f).padding(start = 6.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This button is a separate click target from the row, so tapping it opens actions
            // without selecting the session.
            IconButton(onClick = onActions) {
                Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.edit))
            }
        }
    }
}
