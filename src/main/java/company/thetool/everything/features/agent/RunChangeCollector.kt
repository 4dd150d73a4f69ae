/*
 * Turns realtime run changes into AgentRun values and hands each one to store.upsert.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RunChangeCollector(
  private val store: AgentChatStore,
  private val scope: CoroutineScope,
) : FlowCollector<Realtime.Change> {
  override suspend fun emit(value: Realtime.Change) {
    // Deletes are skipped, and a record that is missing or fails to decode is dropped without
    // error.
    if (value.type == "DELETE") return
    val record = value.record ?: return
    val run = runCatching { AppJson.json.decodeFromJsonElement(AgentRun.serializer(), record) }.getOrNull()
      ?: return
    store.upsert(run)
  }
}
