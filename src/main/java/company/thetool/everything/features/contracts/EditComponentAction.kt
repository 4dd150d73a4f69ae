/*
 * A callback that, when invoked, builds a Component sheet from its one stored element and hands
 * that sheet to the sheet function.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement

internal class EditComponentAction(
    private val sheet: (TemplateSheet) -> Unit,
    private val component: JsonElement,
) : () -> Unit {
    override fun invoke() {
        // Shows the component sheet for this item.
        sheet(TemplateSheet.Component(J(component)))
    }
}
