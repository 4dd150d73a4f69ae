/*
 * Sends a new order of option ids for one kind to the editor.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope

class RecordOptionReorderAction(
    private val editor: RecordOptionEditor,
    private val kind: RecordOptionKind,
    private val ids: List<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Empty ids are dropped first, so ["a", "", "b"] is sent as ["a", "b"].
        editor.reorder(kind, ids.filter { it.isNotEmpty() })
    }
}
