/*
 * Starts collecting status changes in a new coroutine of the caller's scope, then subscribes the
 * realtime channel.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.data.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal class WatchStatusJob(
    private val ch: Realtime.Channel,
    private val updates: SharedFlow<Realtime.Change>,
) {
    suspend fun execute(scope: CoroutineScope) {
        // launch returns at once, so subscribe runs without waiting for collection to begin; the
        // collector lives until the scope is cancelled.
        scope.launch { StatusCollectLoop(updates).execute() }
        ch.subscribe()
    }
}
