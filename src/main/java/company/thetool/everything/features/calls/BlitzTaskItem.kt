/*
 * Renders the task row at a given index of a lazy list; the row is selected when the task id is in
 * CallBlitz.taskIds, and a click toggles the task.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BlitzTaskItem(
    private val tasks: List<BlitzTask>,
) : @Composable
    (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val task = tasks[index]
        val selected = task.id in CallBlitz.taskIds
        // The title falls back from contact to company to "Call". The subtitle joins the non-null
        // title and company, for example "Demo · Shop", and is empty when both are null.
        BlitzRow(
            selected = selected,
            title = task.contactName ?: task.companyName ?: "Call",
            subtitle = listOfNotNull(task.title, task.companyName).joinToString(" · "),
            meta = null,
            trailing = { BlitzCallButton(task, it) },
            onClick = remember(task) { { CallBlitz.toggle(task) } },
        )
    }
}
