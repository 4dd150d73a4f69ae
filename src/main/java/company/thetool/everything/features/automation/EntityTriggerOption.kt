package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun EntityTriggerOption(
    entity: String,
    c: MutableState<JsonObject>,
) {
    val labels = WFTriggerDefs.entityOptions.map { it.value to it.label }
    // Entity and the emptied field list are written in one config update.
    OptionMenu(labels, entity) {
        // Switching the entity clears the watched fields, which belong to the previous entity
        wfTriggerSetConfig(c, wfTriggerConfig(c).with("entity" to js(it), "watched_fields" to jarr(emptyList())))
    }
}
