/*
 * A no-argument callback that, when invoked, asks the store to clone the one component JSON
 * element it holds.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement

internal class CloneComponentAction(
    private val store: TemplatesStore,
    private val component: JsonElement,
) : () -> Unit {
    override fun invoke() {
        store.cloneComponent(J(component))
    }
}
