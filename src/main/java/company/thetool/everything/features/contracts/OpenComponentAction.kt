/*
 * A callback that builds a route from the component's id text and passes it to open, so an id of
 * "abc" gives "/templates/components/abc".
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement

internal class OpenComponentAction(
    private val open: (String) -> Unit,
    private val component: JsonElement,
) : () -> Unit {
    override fun invoke() {
        open("/templates/components/${J(component).get("id").text}")
    }
}
