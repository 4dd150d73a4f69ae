/*
 * Suspend action that passes the call id to RecordingPlayer.toggle and ignores the scope it
 * receives.
 */
package company.thetool.everything.features.calls

import kotlinx.coroutines.CoroutineScope

internal class CallDetailToggleRecording(private val id: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RecordingPlayer.toggle(id)
    }
}
