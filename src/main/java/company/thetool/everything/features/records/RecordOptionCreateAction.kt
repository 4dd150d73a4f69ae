/*
 * Creates a record option of the given kind, name and color through the editor, and passes the
 * result to onPick only when it is not null.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope

class RecordOptionCreateAction(
    private val editor: RecordOptionEditor,
    private val kind: RecordOptionKind,
    private val name: String,
    private val color: String?,
    private val onPick: (String) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val record = editor.create(kind, name, color)
        if (record != null) onPick(record)
    }
}
