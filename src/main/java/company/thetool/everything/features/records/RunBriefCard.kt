/*
 * Starts a brief run for an entity: it sets the status to pending, posts to base/entity/entityId
 * and applies a JsonObject reply to the card's state, or clears the status and shows a toast on
 * error.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import kotlinx.serialization.json.JsonObject

suspend fun runBriefCard(
    empty: Boolean,
    base: String,
    entity: String,
    entityId: String,
    status: MutableState<String?>,
    key: String,
    content: MutableState<String?>,
    runId: MutableState<String?>,
    generatedAt: MutableState<Instant?>,
    records: MutableState<List<JsonObject>>,
) {
    Haptic.light()
    recordBriefCardSetStatus(status, "pending")
    try {
        val r = RecordsService.post(
            "$base/$entity/$entityId",
            mapOf<String, Any?>("force" to !empty),
        )
        (r as? JsonObject)?.let { obj ->
            recordBriefCardApply(key, content, status, runId, generatedAt, records, obj)
        }
    } catch (e: Exception) {
        recordBriefCardSetStatus(status, null)
        toastError(e, "Something went wrong")
    }
}
