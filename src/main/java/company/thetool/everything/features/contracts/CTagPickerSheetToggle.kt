/*
 * Acts as a click handler that toggles one tag id in a shared selection set and then reports the
 * tag to the caller.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Haptic

import kotlinx.serialization.json.JsonElement

internal class CTagPickerSheetToggle(
    private val id: String,
    private val onToggle: (J) -> Unit,
    private val tag: JsonElement,
    private val on: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        Haptic.selection()
        // Assigns a new set so the state change is observed: the id is added if absent and removed
        // if present.
        on.value = if (id in on.value) on.value - id else on.value + id
        onToggle(J(tag))
        return
    }
}
