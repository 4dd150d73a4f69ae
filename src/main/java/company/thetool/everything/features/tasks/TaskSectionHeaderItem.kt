/*
 * Shows a section header with the section's label and task count, and a toggle that asks the model
 * to fold or unfold that section by its id.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TaskSectionHeaderItem(
  private val group: TaskSection,
  private val folded: Boolean,
  private val model: TasksPageModel
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    val label = group.label
    val count = group.tasks.size
    val toggle = remember(group) { { model.toggleFold(group.id) } }
    TasksSectionHeader(label, count, folded, toggle)
  }
}
