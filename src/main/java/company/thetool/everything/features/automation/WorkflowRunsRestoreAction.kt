/*
 * Asks the API to restore a workflow and raises a restoring flag for the length of that call.
 * Afterward it reloads the workflow and its runs into the shared state.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class WorkflowRunsRestoreAction(
    private val restoring: MutableState<Boolean>,
    private val id: String,
    private val workflow: MutableState<JsonValue?>,
    private val runs: MutableState<List<JsonValue>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        restoring.value = true
        // A failed patch is reported, and the flag is still cleared and the runs reloaded
        // afterward.
        runCatching { Api.patchJson("/api/workflows/$id", mapOf("restore" to true)) }
            .onFailure {
                // Cancellation is rethrown instead of shown as an error toast, but the flag is
                // cleared first so it is never left set; the reload does not happen in that case.
                if (it is CancellationException) {
                    restoring.value = false
                    throw it
                }
                Toasts.error("Failed to restore workflow")
            }
        restoring.value = false
        loadWorkflowRuns(id, workflow, runs)
    }
}
