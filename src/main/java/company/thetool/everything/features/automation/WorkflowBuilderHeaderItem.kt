/*
 * Lazy-list item that draws the builder header and sets the shared renaming flag to true when the
 * header's callback fires.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class WorkflowBuilderHeaderItem(
    private val model: WorkflowBuilderModel,
    private val renaming: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        BuilderHeader(model, { renaming.value = true })
    }
}
