package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api

import kotlinx.coroutines.CoroutineScope

internal class WorkflowRunsRestoreAction(
    private val restoring: MutableState<Boolean>,
    private val id: String,
    private val workflow: MutableState<JsonValue?>,
    private val runs: MutableState<List<JsonValue>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        restoring.value = true
        // A failed patch is ignored, and the flag is still cleared and the runs reloaded
        // afterward.
        runCatching { Api.patchJson("/api/workflows/$id", mapOf("restore" to true)) }
        restoring.value = false
        loadWorkflowRuns(id, workflow, runs)
    }
}
