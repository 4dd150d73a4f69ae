/*
 * Edits a trigger's channel filter held in c. A multi-select chip group stores the chosen channel
 * values as an array under channels, and a toggle stores the any_inbound flag.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Event-specific filter: channel presets + inbound conversations. */
@Composable
internal fun WFTriggerEditorChannels(c: MutableState<JsonObject>) {
    // Each change rewrites the whole channels array from the current selection.
    ChoiceChips(WFTriggerDefs.channelOptions.map { it.value to it.label },
        wfTriggerEditorStrings(c, "channels"), true
    ) { wfTriggerEditorSetField(c, "channels", jarr(it.map { name -> js(name) })) }
    ToggleRow(
        "Also fire on new inbound conversations",
        wfTriggerEditorField(c, "any_inbound").bool
    ) { wfTriggerEditorSetField(c, "any_inbound", jb(it)) }
}
