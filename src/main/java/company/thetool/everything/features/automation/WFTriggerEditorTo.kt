/*
 * Edits the target-stage filter of a status-transition trigger. The menu lists any first, then the
 * current stages, and writes the chosen value under to in c.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Target-stage filter: "any" or one of the known stages, never a free-text label. */
@Composable
internal fun WFTriggerEditorStatusTransition(any: WFOption, stages: MutableState<List<WFOption>>, c: MutableState<JsonObject>) {
    val allStages = listOf(any) + stages.value
    OptionMenu(allStages.map { it.value to it.label }, wfTriggerEditorField(c, "to").text ?: "any") {
        // Selecting "any" stores JSON null, and a missing field displays as "any".
        wfTriggerEditorSetField(c, "to", if (it == "any") JsonNull else js(it))
    }
    Hint("Runs only when the change matches both filters.")
}
