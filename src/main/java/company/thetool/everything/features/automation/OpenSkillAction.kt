/*
 * Callback that navigates to a skill's detail route built from the element's "id" field.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.AppNav
import kotlinx.serialization.json.JsonElement

internal class OpenSkillAction(private val nav: AppNav, private val element: JsonElement) :
    Function0<Unit> {
    override operator fun invoke() {
        val idOrBlank = JsonValue(element).get("id").text
        // When the id text is null, orEmpty leaves the route as just the "/skills/" prefix.
        nav.open("/skills/${idOrBlank.orEmpty()}")
    }
}
