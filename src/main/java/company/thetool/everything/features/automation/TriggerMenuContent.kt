/*
 * Builds the trigger picker: a menu whose face is TriggerLabelContent and whose items, grouped by
 * trigger group, call setType with the type and config states, followed by the chosen trigger's
 * description as a hint.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.MenuScope
import kotlinx.serialization.json.JsonObject

internal class TriggerMenuContent(private val t: MutableState<String>, private val c: MutableState<JsonObject>) {
    @Composable operator fun invoke() {
        GlassMenu(Modifier.fillMaxWidth(), label = { TriggerLabelContent(t)() }) {
            // toSortedMap sorts sections by group name, while triggers keep their list order
            // inside each group.
            WFTriggerDefs.triggers.groupBy { it.group }.toSortedMap().forEach { (groupName, items) ->
                section(groupName)
                items.forEach { trigger ->
                    item(trigger.label, checked = trigger.value == t.value) { setType(t, c, trigger.value) }
                }
            }
        }
        WFTriggerDefs.triggers.firstOrNull { it.value == t.value }?.description?.let { Hint(it) }
    }
}
