/*
 * Deletes an existing option through the editor, identified by its kind and the PickerOption's id,
 * and calls back to nothing afterwards.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope

class RecordOptionRemoveAction(
    private val editor: RecordOptionEditor,
    private val kind: RecordOptionKind,
    private val option: PickerOption,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        editor.remove(kind, option.id)
    }
}
