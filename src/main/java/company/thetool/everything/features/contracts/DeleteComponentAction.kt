/*
 * A callback that passes its component, along with the fixed label "component", to the askDelete
 * function it was given.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement

internal class DeleteComponentAction(
    private val askDelete: (J, String) -> Unit,
    private val component: JsonElement,
) : () -> Unit {
    override fun invoke() {
        askDelete(J(component), "component")
    }
}
