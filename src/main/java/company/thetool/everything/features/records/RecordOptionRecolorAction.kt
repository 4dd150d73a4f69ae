/*
 * Sets a new color on an existing option by passing its kind and the PickerOption's id, not the
 * whole option, to the editor.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope

class RecordOptionRecolorAction(
    private val editor: RecordOptionEditor,
    private val kind: RecordOptionKind,
    private val option: PickerOption,
    private val color: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        editor.recolor(kind, option.id, color)
    }
}
