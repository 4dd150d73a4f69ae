/*
 * Waits three seconds, then starts CallEngine's pending outgoing call if one remains.
 */
package company.thetool.everything.features.calls

import kotlinx.coroutines.delay

internal class CallDelayAction {
    suspend fun execute() {
        delay(3000)
        CallEngine.pendingStart?.let { CallEngine.startOutgoing(null) }
    }
}
