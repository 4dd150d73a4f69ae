/*
 * Edits per-record repeat limits in the settings object: a run-once toggle, a cooldown in minutes
 * and a cap on runs per hour.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun RecordRepeatSettings(settings: MutableState<JsonObject>) {
    // m is a display snapshot, and each handler re-reads wfTriggerSettings so that every write
    // starts from the latest settings.
    val m = J(wfTriggerSettings(settings))
    ToggleRow("Never repeat for the same record",
        m["run_once_per_record"].bool,
        onToggle = { wfTriggerSetSettings(settings, wfTriggerSettings(settings).with("run_once_per_record", jb(it))) })
    // With no stored number the cooldown shows 1, even though 0 is allowed.
    StepperRow("Cooldown per record (minutes)",
        m["cooldown_minutes"].double?.toInt() ?: 1, min = 0,
        onChange = { wfTriggerSetSettings(settings, wfTriggerSettings(settings).with("cooldown_minutes", jn(it))) })
    // An unset cap shows as 200.
    StepperRow("Max runs per hour",
        m["max_runs_per_hour"].double?.toInt() ?: 200, min = 1,
        onChange = { wfTriggerSetSettings(settings, wfTriggerSettings(settings).with("max_runs_per_hour", jn(it))) })
}
