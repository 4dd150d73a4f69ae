package company.thetool.everything.features.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonObject

/** The older-messages loader: a LazyColumn item that pulls the next page when composed.
 *  Keyed on the oldest loaded id so every new batch triggers one fetch. */
@Composable
fun LazyItemScope.OlderMessagesItem(
    channelId: String,
    messages: MutableState<List<JsonObject>>, pageSize: Int,
    hasMore: MutableState<Boolean>, room: MutableState<MessagingRoom?>,
    me: String,
) {
    // Null when nothing is loaded yet, which still launches one fetch.
    val firstId = messages.value.firstOrNull()?.let { str(it, "id") }
    // A prepended page changes the first id and restarts this effect. An empty page leaves the id
    // unchanged, so fetching stops.
    LaunchedEffect(firstId) { loadOlder(channelId, pageSize, messages, hasMore, room, me) }
}
