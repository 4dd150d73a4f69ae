package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One editable entry of a calls-settings list (a disposition or a purpose): its colour dot when it has
 * a colour, its name (saved on commit) and a trash button. Callers name the rename [onRename] or
 * [onSave] and the removal [outcome] or [onDelete].
 */
@Composable
internal fun ListRow(
    name: String,
    color: String? = null,
    colorScopeLabel: String = "color",
    onSetColor: ((String) -> Unit)? = null,
    onRename: ((String) -> Unit)? = null,
    outcome: (() -> Unit)? = null,
    onSave: ((String) -> Unit)? = onRename,
    onDelete: (() -> Unit)? = outcome,
) {
    // A removed row sends nothing more: its name's save on leaving runs as it leaves the list.
    val removed = remember(name) { booleanArrayOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (color != null && onSetColor != null) SupportCallsColorDot(color, colorScopeLabel, onPick = onSetColor)
        SupportCallsNameField(name, Modifier.weight(1f), onRename = { if (!removed[0]) onSave?.invoke(it) })
        if (onDelete != null) SupportCallsTrashButton("Remove $name") { removed[0] = true; onDelete() }
    }
}

/** Saves [updates] on the disposition [id] and puts the server's copy in its place; [error] is the failure toast. */
internal fun updateDisposition(
    scope: CoroutineScope,
    onChange: (List<SJ>) -> Unit,
    dispositions: List<SJ>,
    id: String,
    updates: Map<String, Any?>,
    error: String,
) {
    scope.launch {
        try {
            val s = SettingsHTTP.patch("/api/calling/dispositions", updates + ("id" to id))
            if (s["disposition"].exists) onChange(dispositions.map { if (it["id"].string == id) s["disposition"] else it })
            Haptic.success()
        } catch (e: Exception) {
            SettingsToaster.error(error)
        }
    }
}

/** The call outcomes that can auto-select a disposition, as CallDisposition.outcome names them, with their labels. */
internal val outcomes: List<Pair<String, String>> = listOf(
    "completed" to "Answered",
    "voicemail-detected" to "Voicemail detected",
    "no-answer" to "No answer",
    "busy" to "Busy",
    "failed" to "Failed",
)
