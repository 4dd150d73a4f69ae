/*
 * Shows one chip per category source, marked selected when its id matches the current source, and
 * a tap launches saveSource in the given scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SourceChoiceRow(
    source: String,
    canManage: Boolean,
    scope: CoroutineScope,
    savingSource: MutableState<Boolean>,
    status: MutableState<SettingsJson?>,
) {
    for ((id, label) in listOf("everything" to "Everything categories", "mercury" to "Mercury categories")) {
        ChoiceChip(
            title = label,
            selected = source == id,
            disabled = !canManage || savingSource.value,
            onClick = {
                if (canManage && source != id) scope.launch { saveSource(id, savingSource, status) }
            },
        )
    }
}
