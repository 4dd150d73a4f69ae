/*
 * Gives an existing option a new name through the editor, keyed by its kind and the PickerOption's
 * id, with no callback afterwards.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope

class RecordOptionRenameAction(
    private val editor: RecordOptionEditor,
    private val kind: RecordOptionKind,
    private val option: PickerOption,
    private val name: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        editor.rename(kind, option.id, name)
    }
}
