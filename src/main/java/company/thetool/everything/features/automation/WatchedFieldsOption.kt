/*
 * Lets the user pick watched fields for the chosen entity from its built-in fields plus custom
 * ones, stored as a string array under watched_fields.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun WatchedFieldsOption(
    entity: String,
    customWatch: MutableState<List<WFOption>>,
    c: MutableState<JsonObject>,
) {
    // An entity with no built-in entry offers only the custom fields.
    val opts = (WFConditionDefs.entity[entity].orEmpty() + wfTriggerCustomWatch(customWatch))
        .map { it.value to it.label }
    val selected = wfTriggerStrings(c, "watched_fields")
    ChoiceChips(opts, selected, multi = false) {
        // The selection is stored as an array even with multi = false.
        wfTriggerSetC(c, "watched_fields", jarr(it.map(::js)))
    }
    Hint("Leave empty to run on any edit.")
}
