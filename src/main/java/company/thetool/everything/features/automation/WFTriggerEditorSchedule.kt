/*
 * Renders the cadence controls for a scheduled trigger: a frequency menu, then fields that depend
 * on freq. Each field reads its value from c with a default and writes back on change. Frequency
 * and hour changes also save tz.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// ── Cadence (the scheduled trigger) ───────────────────────────────────────────────────────
// Frequency picker; weekly adds a weekday, monthly a day of month (1–28), all but hourly an hour.

@Composable
internal fun WFTriggerEditorSchedule(freq: String, tz: String, c: MutableState<JsonObject>) {
    // A frequency change writes frequency together with the passed tz, so the timezone is stored
    // even if never chosen.
    OptionMenu(
        listOf("hourly" to "Every hour", "daily" to "Every day", "weekly" to "Every week", "monthly" to "Every month"),
        freq
    ) { wfTriggerEditorSetConfig(c, wfTriggerEditorConfig(c).with("frequency" to js(it), "timezone" to js(tz))) }
    if (freq == "weekly") {
        // Menu values are index strings, so the first entry of RoutineSchedule.days has value "0".
        val days = RoutineSchedule.days.mapIndexed { i, d -> i.toString() to d }
        val day = wfTriggerEditorField(c, "weekday").double?.toInt() ?: 1
        // A non-numeric selection falls back to 1.
        OptionMenu(days, day.toString()) { wfTriggerEditorSetField(c, "weekday", jn(it.toIntOrNull() ?: 1)) }
    }
    if (freq == "monthly") {
        val dom = wfTriggerEditorField(c, "day_of_month").double?.toInt() ?: 1
        // Bounds stop at 28, so every month contains the chosen day.
        StepperRow("Day of month", dom, 1, 28) { wfTriggerEditorSetField(c, "day_of_month", jn(it)) }
    }
    if (freq != "hourly") {
        val hour = wfTriggerEditorField(c, "hour").double?.toInt() ?: 9
        // Converts to 12-hour labels: 0 gives 12:00 AM, 12 gives 12:00 PM, 15 gives 3:00 PM.
        val hours = (0 until 24).map { it.toString() to "${if (it % 12 == 0) 12 else it % 12}:00 ${if (it >= 12) "PM" else "AM"}" }
        OptionMenu(hours, hour.toString()) { wfTriggerEditorSetConfig(c,
            wfTriggerEditorConfig(c).with("hour" to jn(it.toIntOrNull() ?: 9), "timezone" to js(tz))) }
        Hint("Timezone: $tz. Runs have no linked person, so use platform-action steps, notifications or webhooks.")
    }
}
