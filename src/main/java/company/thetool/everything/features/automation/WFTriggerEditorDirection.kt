/*
 * Picks the trigger's direction filter, stored under direction in c; a missing value shows as any.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Composable
internal fun WFTriggerEditorDirection(c: MutableState<JsonObject>) {
    // Choosing any stores JSON null rather than the string, so the menu falls back to any again.
    OptionMenu(
        listOf("any" to "Any direction", "inbound" to "Inbound", "outbound" to "Outbound"),
        wfTriggerEditorField(c, "direction").text ?: "any"
    ) { wfTriggerEditorSetField(c, "direction", if (it == "any") JsonNull else js(it)) }
}
