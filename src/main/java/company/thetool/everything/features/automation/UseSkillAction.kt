/*
 * Click handler that calls use with the stored scope, navigation and skill element.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class UseSkillAction(
    private val element: JsonElement,
    private val scope: CoroutineScope,
    private val nav: AppNav,
) : () -> Unit {
    override fun invoke() {
        // use takes scope, then nav, then element, which differs from the constructor's
        // element-first order.
        use(scope, nav, element)
    }
}
