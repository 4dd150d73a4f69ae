/*
 * Picks the value stored under from, listing the caller's any option before the stages.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Composable
internal fun FromStageOption(
    any: WFOption,
    stages: MutableState<List<WFOption>>,
    c: MutableState<JsonObject>,
) {
    val options = listOf(any) + wfTriggerStages(stages)
    OptionMenu(options.map { it.value to it.label }, wfTriggerCj(c, "from").text ?: "any") {
        // Only the literal value "any" becomes JSON null, and a missing from reads back as "any".
        wfTriggerSetC(c, "from", if (it == "any") JsonNull else js(it))
    }
}
