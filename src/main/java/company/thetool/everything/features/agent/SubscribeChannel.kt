/*
 * Connects one realtime channel to a chat store: launches two collectors in the receiver scope
 * that feed run changes and event inserts into the store, then subscribes the channel.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.subscribeChannel(
    channel: Realtime.Channel,
    runChanges: SharedFlow<Realtime.Change>,
    store: AgentChatStore,
    eventInserts: SharedFlow<Realtime.Change>
) {
    launch { store.collectRunChanges(runChanges, this) }
    launch { eventInserts.collect(store.eventInsertCollector(this)) }
    channel.subscribe()
}
