/*
 * Edits the task_auto_skip_minutes setting as whole minutes, shows "Never" while it is unset, and
 * stores null to clear it.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.jn

@Composable
internal fun SeqBuilderAutoSkipField(
    settings: J,
    store: SeqBuilderStore,
) {
    // The stored double is cut down by toInt, so 2.9 shows as 2.
    SeqDurationField(
        minutes = settings.get("task_auto_skip_minutes").double?.toInt(),
        placeholder = "Never",
        onChange = { mins -> store.setSetting("task_auto_skip_minutes", mins?.let { jn(it) }) },
    )
}
