/*
 * Feeds every realtime run change into this store, and returns Nothing because collecting a
 * SharedFlow never completes normally.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun AgentChatStore.collectRunChanges(
  runChanges: SharedFlow<Realtime.Change>,
  scope: CoroutineScope,
): Nothing {
  runChanges.collect(RunChangeCollector(this, scope))
}
