/*
 * Deletes one sequence enrollment, confirms it with a toast and reloads the contact's enrollments.
 * Any exception shows a fixed error toast.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun removeFromSequence(
    sid: String,
    enrollment: JsonObject,
    contactId: String,
    enrollments: MutableState<List<JsonObject>>,
) {
    try {
        RecordsService.delete("/api/sequences/$sid/enroll/${enrollment.id}")
        Toasts.show("Removed from sequence")
        // Reloading happens only after a successful delete.
        loadEnrollments(contactId, enrollments)
    } catch (e: Exception) {
        Toasts.error("Failed to remove from sequence")
    }
}
