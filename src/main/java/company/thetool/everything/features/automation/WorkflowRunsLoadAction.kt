/*
 * Wraps loadWorkflowRuns as a parameterless suspend function, passing it the workflow id and both
 * state holders to fill.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState

internal class WorkflowRunsLoadAction(
    private val id: String,
    private val workflow: MutableState<JsonValue?>,
    private val runs: MutableState<List<JsonValue>?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        loadWorkflowRuns(id, workflow, runs)
    }
}
