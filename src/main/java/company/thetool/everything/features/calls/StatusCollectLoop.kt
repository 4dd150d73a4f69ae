/*
 * Feeds realtime changes to TerminalStatusCollector; collecting a SharedFlow never completes, so
 * execute suspends until cancelled.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.data.Realtime
import kotlinx.coroutines.flow.SharedFlow

internal class StatusCollectLoop(private val updates: SharedFlow<Realtime.Change>) {
    suspend fun execute() {
        updates.collect(TerminalStatusCollector)
    }
}
