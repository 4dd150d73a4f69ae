/*
 * Patches an entity's research text and sets updatedAt to the save time with a success haptic; on
 * failure it puts the previous text back into the text state and shows a toast.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import kotlinx.serialization.json.JsonObject

suspend fun saveResearch(
    entity: String,
    entityId: String,
    value: String,
    previous: String,
    updatedAt: MutableState<Instant?>,
    text: MutableState<String>,
) {
    try {
        val obj = RecordsService
            .patch("/api/research/$entity/$entityId", mapOf<String, Any?>("research" to value.ifEmpty { null })) as? JsonObject
        // The current time is used when the reply is not a JsonObject or dateOf returns null.
        recordResearchCardSetUpdatedAt(updatedAt, obj?.dateOf("research_updated_at") ?: Instant.now())
        Haptic.success()
    } catch (e: Exception) {
        recordResearchCardSetText(text, previous)
        Toasts.error("Could not save that edit")
    }
}
