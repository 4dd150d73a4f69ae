package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.launch

@Composable
internal fun ChannelsSection(model: WCModel, connect: () -> Unit) {
    // Deletes run in this composition-bound scope, so they are cancelled if the section leaves
    // composition mid-request; saves run on the app's, so one made as the page is left still lands.
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    var expandedId by remember { mutableStateOf<String?>(null) }
    // A non-null value is the id awaiting confirmation and opens the delete dialog.
    var deleting by remember { mutableStateOf<String?>(null) }
    // A deleted channel sends nothing more: its fields' saves on leaving run as its row leaves the list.
    val removed = remember { mutableSetOf<String>() }

    WCCard("Channels & routing", "Visitors pick a channel when they open the widget. Route each to the right teammates and, optionally, its own booking calendar.",
        tag = "chat-channels") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val channels = model.chatChannels
            // A null list renders two empty placeholder boxes. An empty list renders the note
            // instead, so the two cases stay distinct.
            if (channels == null) {
                repeat(2) { WhiteBox {} }
            } else {
                channels.forEach { ch ->
                    val id = ch["id"].str
                    // A single expandedId keeps at most one row open. Tapping the open row sets it
                    // back to null and collapses it. Keyed on the id, so a row's typed text and its
                    // save on leaving stay with its channel.
                    key(id) { ChannelRow(ch, model, expandedId == id, onToggle = { expandedId = if (expandedId == id) null else id },
                        onDelete = { deleting = id }, connect = connect,
                        onPatch = { u -> if (id !in removed) AppSession.scope.launch { saveChannelRouting(model, id, u) } }) }
                }
                if (channels.isEmpty()) SettingsNote("No channels yet - add Sales and Support to get started.", 12)
            }
            Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
                if (adding) {
                    // createChannel's return value becomes expandedId, so a row whose id matches
                    // it opens expanded.
                    ChannelCreateForm(onCancel = { adding = false },
                        onCreate = { n, s ->
                            expandedId = createChannel(model, n, s)
                            adding = false
                        })
                } else {
                    SupportCallsOutlineButton("Add channel", Icon.plus) { adding = true }
                }
            }
        }
    }

    SettingsAlert(
        open = deleting != null,
        title = "Delete this channel?", description = "Existing chats keep their history but lose this label.",
        onDismiss = { deleting = null },
        onAction = {
            // Read the pending id at click time, then close the dialog before deleting.
            val target = deleting
            deleting = null
            // A channel that a failed delete brings back to the list takes saves again.
            if (target != null) { removed += target; scope.launch { deleteChannel(model, target); if (model.chatChannels.orEmpty().any { it["id"].str == target }) removed -= target } }
        })
}
