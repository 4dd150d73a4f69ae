/*
 * Lazy-list item that draws the workflow's root branch and turns its edit and add callbacks into
 * writes on the shared dialog state.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class WorkflowBuilderBranchItem(
    private val model: WorkflowBuilderModel,
    private val editing: MutableState<WFNode?>,
    private val adding: MutableState<AddTarget?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The root has no parent, so parentId is null and armKey is the fixed "root".
        Branch(
            model = model,
            parentId = null,
            armKey = "root",
            onEdit = { editing.value = it },
            onAdd = { parent, contTag -> adding.value = AddTarget(parent, contTag) },
        )
    }
}
