/*
 * Click handler that marks a skill for deletion by storing its id in confirmDelete.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class SkillDeleteAction(
    private val element: JsonElement,
    private val confirmDelete: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // This overwrites any id already pending, so only the last clicked skill awaits
        // confirmation.
        confirmDelete.value = JsonValue(element)["id"].text
    }
}
