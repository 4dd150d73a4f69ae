/*
 * Removes the follow-up via the composer tools and only then clears busy and calls close; if
 * removal throws, neither step runs.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

/** Awaits follow-up removal, clears busy, and closes. */
internal class InboxFollowUpRemoval(
    private val tools: InboxComposerTools,
    private val close: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        tools.removeFollowUp()
        busy.value = false
        close()
    }
}
