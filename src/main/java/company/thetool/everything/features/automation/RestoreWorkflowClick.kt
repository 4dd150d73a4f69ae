/*
 * Click handler that restores one row's workflow by id, running model.restore in a new coroutine
 * on the given scope so the click returns without waiting.
 */
package company.thetool.everything.features.automation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreWorkflowClick(
    private val scope: CoroutineScope,
    private val model: WorkflowsModel,
    private val row: WorkflowRow,
) : () -> Unit {
    override fun invoke() {
  scope.launch {
                    model.restore(row.id)
                }
    }
}
