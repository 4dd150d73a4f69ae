/*
 * Click handler that deletes a call. It first drops the call from the shown list, then starts the
 * server delete in the given scope.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class CallDeleteClick(
    private val scope: CoroutineScope,
    private val calls: androidx.compose.runtime.MutableState<List<JsonObject>>,
    private val id: String,
    private val loaded: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Any row whose "id" string equals id is removed, including duplicates.
        calls.value = calls.value.filterNot { it.str("id") == id }
        scope.launch { CallDeleteAction(id, calls, loaded).invoke(this) }
    }
}
