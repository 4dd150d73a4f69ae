/*
 * Callback that wraps the skill element in a new JsonValue on each invocation and hands it to
 * runSkill with the navigator, coroutine scope and shared skills list state.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class RunSkillAction(
    private val element: JsonElement,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val skillsState: MutableState<List<JsonValue>>,
) : Function0<Unit> {
    override operator fun invoke() {
        runSkill(nav, scope, skillsState, JsonValue(element))
    }
}
