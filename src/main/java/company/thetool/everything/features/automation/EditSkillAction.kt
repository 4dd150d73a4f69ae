/*
 * Callback that, when invoked, stores the skill JSON wrapped in JsonValue, with a null second
 * field, as the editing target.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class EditSkillAction(
    private val element: JsonElement,
    private val editingState: MutableState<SkillEditTarget?>,
) : Function0<Unit> {
    override operator fun invoke() {
        editingState.value = SkillEditTarget(JsonValue(element), null)
    }
}
