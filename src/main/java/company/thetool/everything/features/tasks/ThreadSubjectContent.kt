/*
 * Picks the thread field's label by looking up the selected id in the loaded thread list.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class ThreadSubjectContent(
    private val threads: MutableState<List<TasksService.ThreadOption>>,
    private val threadId: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The selected thread is found by id on each composition, so a change to either state
        // updates the label.
        val selectedThread = threads.value.find { it.id == threadId.value }
        // Order matters: a matching thread wins, an empty list comes next, and anything else shows
        // the prompt. Example: with threads a and b loaded and threadId "c", no match is found and
        // the list is not empty, so the label is "Select a thread…".
        val label = when {
            selectedThread != null -> taskPlain(selectedThread.subject).ifEmpty { "(no subject)" }
            threads.value.isEmpty() -> "No threads found."
            else -> "Select a thread\u2026"
        }
        Text(
            text = label,
            style = Type.sans(16.sp, color = Palette.ink),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
