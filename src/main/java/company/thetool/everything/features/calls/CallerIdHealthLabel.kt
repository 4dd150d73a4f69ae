/*
 * Wraps a carrier label change as a suspend action that takes a coroutine scope and ignores it. It
 * builds a request body from the number's id, the carrier and the label, and passes that body to
 * the shared patch helper. The busy key is "label-" plus the id, so each number gets its own busy
 * marker.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Sets a carrier label on the number, then closes the label editor.
internal class CallerIdHealthLabel(
    val number: JsonObject,
    val carrier: String,
    val label: String?,
    val busy: MutableState<String?>,
    val overrides: SnapshotStateMap<String, Boolean>,
    val data: MutableState<JsonObject?>,
    val labelFor: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        patch(
            busy,
            overrides,
            data,
            mapOf(
                "phoneNumberId" to number.str("id"),
                "action" to "label",
                "carrier" to carrier,
                "label" to label,
            ),
            "label-" + number.str("id"),
        )
        // This runs only after patch returns normally; if patch throws, the editor stays open.
        labelFor.value = null
    }
}
