/*
 * Decodes each realtime change record as an AgentRunEvent and passes it to store.add as a one-item
 * list.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RunEventCollector(
  private val store: AgentChatStore,
  private val scope: CoroutineScope,
) : FlowCollector<Realtime.Change> {
  override suspend fun emit(value: Realtime.Change) {
    // There is no change-type check here; changes without a record, or whose record fails to
    // decode, are dropped.
    val record = value.record ?: return
    val event =
      runCatching { AppJson.json.decodeFromJsonElement(AgentRunEvent.serializer(), record) }
        .getOrNull() ?: return
    store.add(listOf(event))
  }
}
