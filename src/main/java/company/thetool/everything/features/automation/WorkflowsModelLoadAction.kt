/*
 * Adapts model.load into a parameterless suspend function for callers.
 */
package company.thetool.everything.features.automation

internal class WorkflowsModelLoadAction(
    private val model: WorkflowsModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.load()
    }
}
