/*
 * Renders one editable row per disposition, then either an inline add field or an add button,
 * switched by the shared adding state. Each row's color, rename and outcome callbacks are
 * remembered with the current list and callbacks as keys, so they are rebuilt when any of these
 * change. Color and name edits go through updateDisposition. The outcome action launches
 * deleteDisposition, which also gets the outcome mapping and its setter.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DispositionsSectionContent(
    dispositions: List<SJ>,
    scope: CoroutineScope,
    onChange: (List<SJ>) -> Unit,
    onMap: (Map<String, String>) -> Unit,
    outcomeMap: Map<String, String>,
    adding: MutableState<Boolean>,
) {
    // Keyed on the id, so a row's typed name and its save on leaving stay with it when a row above goes.
    for (sj in dispositions) key(sj.get("id").str) {
        val id = sj.get("id").str
        val name = sj.get("name").str
        val color = sj.get("color").str

        // The list is a remember key so the lambda holds the current list; with a stale list, an
        // update would rebuild an outdated list.
        val onColor = remember(scope, onChange, dispositions, id) {
            { c: String ->
                updateDisposition(scope, onChange, dispositions, id, mapOf("color" to c), "Failed to update")
            }
        }
        val onName = remember(scope, onChange, dispositions, id) {
            { n: String ->
                updateDisposition(scope, onChange, dispositions, id, mapOf("name" to n), "Failed to rename")
            }
        }
        val onOutcome = remember(
            scope,
            id,
            onChange,
            dispositions,
            onMap,
            outcomeMap,
        ) {
            {
                // deleteDisposition suspends, so it runs in a coroutine; the trailing Unit makes
                // the lambda return Unit rather than the launched Job.
                scope.launch { deleteDisposition(onChange, dispositions, onMap, outcomeMap, id) }
                Unit
            }
        }

        ListRow(
            name = name,
            color = color,
            colorScopeLabel = "disposition color",
            onSetColor = onColor,
            onRename = onName,
            outcome = onOutcome,
        )
    }
    Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
        // Only a successful add or a cancel clears adding, so the field stays open after a failed
        // add for another try.
        if (adding.value) {
            // The Int argument of onAdd is ignored; the Boolean result from addDisposition reports
            // success.
            SupportCallsAddRow(
                placeholder = "Disposition name",
                onAdd = { n: String, _: Int? -> addDisposition(n, onChange, dispositions, adding) },
                onCancel = { adding.value = false },
            )
        } else {
            SupportCallsOutlineButton(
                title = "Add disposition",
                icon = Icon.plus,
                action = { adding.value = true },
            )
        }
    }
}
