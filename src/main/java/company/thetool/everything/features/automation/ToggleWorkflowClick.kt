/*
 * Click handler that launches model.toggle with the whole row, not only its id, in the given
 * scope, returning at once.
 */
package company.thetool.everything.features.automation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleWorkflowClick(
    private val scope: CoroutineScope,
    private val model: WorkflowsModel,
    private val row: WorkflowRow,
) : () -> Unit {
    override fun invoke() {
  scope.launch { model.toggle(row) }
    }
}
