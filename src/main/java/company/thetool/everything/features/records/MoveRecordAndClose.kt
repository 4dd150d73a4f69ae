/*
 * Builds a handler that hides the menu first, then launches the record move on the scope without
 * waiting for it.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

fun moveRecordAndClose(
    scope: CoroutineScope,
    menu: MutableState<Boolean>,
    store: RecordListStore,
    row: JsonObject,
    target: RecordOption,
): () -> Unit = {
    setMenuVisible(menu, false)
    scope.launch { moveRecord(store, row, target) }
}
