/*
 * Shows the engagement trigger's settings: a multi-select of engagement kinds, a known-people
 * toggle and a maximum-age stepper. Each control writes only its own key back through
 * wfTriggerSetC.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun EngagementTriggerSettings(c: MutableState<JsonObject>) {
    val kindLabels = WFTriggerDefs.kindOptions.map { it.value to it.label }
    val selected = wfTriggerStrings(c, "engagement_kinds")
    ChoiceChips(kindLabels, selected, multi = true) { wfTriggerSetC(c, "engagement_kinds", jarr(it.map(::js))) }

    ToggleRow("Only people already in your records",
        wfTriggerCj(c, "known_people_only").bool,
        onToggle = { wfTriggerSetC(c, "known_people_only", jb(it)) })
    // When max_age_minutes holds no number the stepper shows 1440, the top of its 1 to 1440 range.
    StepperRow("Ignore engagement older than (minutes)",
        wfTriggerCj(c, "max_age_minutes").double?.toInt() ?: 1440, min = 1, max = 1440, step = 60,
        onChange = { wfTriggerSetC(c, "max_age_minutes", jn(it)) })
}
