/*
 * Shows each selected status and trigger filter as a removable chip whose action reassigns the
 * model's set without that value.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorkflowsFilterChips(
    private val model: WorkflowsModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
  // Status chips come before trigger chips, each group sorted. A trigger with no entry in
  // triggerLabels shows its raw key.
  FilterChips(
          model.statuses.sorted().map { s ->
              "Status: ${WorkflowsModel.statusLabel(s)}" to {
                  model.statuses = model.statuses - s
              }
          } + model.triggers.sorted().map { t ->
              "Trigger: ${WorkflowsModel.triggerLabels[t] ?: t}" to {
                  model.triggers = model.triggers - t
              }
          },
      )
    }
}
