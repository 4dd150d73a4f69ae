/*
 * Holds a stored request body and busy key for a deferred patch. Invoking it passes them, along
 * with the shared busy, overrides and data state, to the common patch helper.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CallerIdHealthPatchSecond(
    val body: Map<String, Any?>,
    val key: String,
    val busy: MutableState<String?>,
    val overrides: SnapshotStateMap<String, Boolean>,
    val data: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This ignores the scope and forwards the fields unchanged.
        patch(busy, overrides, data, body, key)
    }
}
