/*
 * Click action for one template: gives a light haptic, then hands onDone the path "/templates/"
 * plus the id text read from t plus "/use".
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Haptic
import kotlinx.serialization.json.JsonElement

internal class TemplateUseAction(
    private val onDone: (String) -> Unit,
    private val t: JsonElement,
) : Function0<Unit> {
    override fun invoke() {
        Haptic.light()
        onDone("/templates/" + J(t).get("id").text + "/use")
    }
}
