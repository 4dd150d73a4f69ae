/*
 * Lazy-list item that shows the trigger card; the card's callback sets the shared editingTrigger
 * flag, which this item never resets.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class WorkflowBuilderTriggerItem(
    private val model: WorkflowBuilderModel,
    private val editingTrigger: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        TriggerCard(model, { editingTrigger.value = true })
    }
}
