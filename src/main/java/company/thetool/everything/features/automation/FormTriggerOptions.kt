/*
 * Shows a form picker for the form trigger, with "Any form" listed before the loaded forms.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Composable
internal fun FormTriggerOptions(
    forms: MutableState<List<WFOption>>,
    c: MutableState<JsonObject>,
) {
    val options = listOf(WFOption("any", "Any form")) + wfTriggerForms(forms)
    val labels = options.map { it.value to it.label }
    val current = wfTriggerCj(c, "form_id").text ?: "any"
    OptionMenu(labels, current) {
        // Picking "any" stores JSON null under form_id, while an absent or null form_id reads back
        // as "any".
        wfTriggerSetC(c, "form_id", if (it == "any") JsonNull else js(it))
    }
    Hint("Runs on every new submission of the selected form.")
}
