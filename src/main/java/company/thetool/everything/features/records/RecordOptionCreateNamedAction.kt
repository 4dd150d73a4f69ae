/*
 * Creates a record option from kind and name alone, passing null as its color, and calls onPick
 * only when the editor returns a non-null result.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope

class RecordOptionCreateNamedAction(
    private val editor: RecordOptionEditor,
    private val kind: RecordOptionKind,
    private val name: String,
    private val onPick: (String) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val record = editor.create(kind, name, null)
        if (record != null) onPick(record)
    }
}
