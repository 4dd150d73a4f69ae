/*
 * Enrolls a list of contacts into a sequence through the records service, reports the outcome in a
 * toast and runs the callbacks only when the request succeeds.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun enrollInSequence(
    seq: JsonObject,
    contactIds: List<String>,
    onEnrolled: () -> Unit,
    onDismiss: () -> Unit,
    enrolling: MutableState<String?>,
) {
    enrolling.value = seq.getId()
    try {
        val result =
            RecordsService.post(
                "/api/sequences/${seq.getId()}/enroll",
                mapOf("contact_ids" to contactIds),
            ) as? JsonObject
        // A missing or non-object response counts as zero added and zero skipped.
        val added = result?.intOf("enrolled") ?: 0
        val skipped = result?.intOf("skipped") ?: 0
        val name = seq.text("name")
        // E.g. added 1, skipped 2 and name Leads give "1 person added to Leads · 2 already
        // enrolled".
        val base = "$added ${if (added == 1) "person" else "people"} added to ${name ?: "sequence"}"
        Toasts.show(if (skipped > 0) "$base · $skipped already enrolled" else base)
        onEnrolled()
        onDismiss()
    } catch (e: Exception) {
        Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to add")
    } finally {
        // Cleared on success and on failure alike.
        enrolling.value = null
    }
}
