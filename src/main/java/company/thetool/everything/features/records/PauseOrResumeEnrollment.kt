/*
 * Sends a pause or resume action for one sequence enrollment, confirms it with a toast and then
 * refreshes the contact's enrollment list.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun pauseOrResumeEnrollment(
    sid: String,
    enrollment: JsonObject,
    status: String,
    contactId: String,
    enrollments: MutableState<List<JsonObject>>,
) {
    try {
        RecordsService.patch(
            "/api/sequences/$sid/enroll/${enrollment.id}",
            mapOf("action" to (if (status == "active") "pause" else "resume")),
        )
        Toasts.show(if (status == "active") "Paused" else "Resumed")
        loadEnrollments(contactId, enrollments)
    } catch (e: Exception) {
        e.toastError("Failed")
    }
}
