/*
 * Click handler that clones one skill by passing the scope, the shared skills state and its
 * element to clone.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class SkillCloneAction(
    private val element: JsonElement,
    private val scope: CoroutineScope,
    private val skills: MutableState<List<JsonValue>>,
) : () -> Unit {
    /**
     * It takes no arguments, so it fits an onClick slot.
     */
    override fun invoke() {
        clone(scope, skills, element)
    }
}
