package company.thetool.everything.features.messaging

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Realtime
import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Wires the incoming-message listeners for an open channel: appends visible new messages
 *  (skipping ones already loaded) and marks the channel read, patches edits in place,
 *  then subscribes the channel. */
suspend fun CoroutineScope.subscribeChat(
    channel: Realtime.Channel, inserts: SharedFlow<Realtime.Change>, updates: SharedFlow<Realtime.Change>,
    me: String, channelId: String,
    messages: MutableState<List<JsonObject>>,
) {
    // Each collector runs in its own coroutine, so inserts and edits are handled independently of
    // each other.
    launch {
        inserts.collect { change ->
            val ins = change.record ?: return@collect
            if (!visible(me, ins)) return@collect
            // A record whose id is already in the list is dropped, so messages are never appended
            // twice.
            if (messages.value.any { str(it, "id") == str(ins, "id") }) return@collect
            messages.value = messages.value + ins
            // Only runs for visible messages that were actually appended.
            markRead(me, channelId)
        }
    }
    launch {
        updates.collect { change ->
            val upd = change.record ?: return@collect
            // An edit whose id matches no loaded message changes nothing; map never adds entries.
            messages.value = messages.value.map { if (str(it, "id") == str(upd, "id")) upd else it }
        }
    }
    channel.subscribe()
}
