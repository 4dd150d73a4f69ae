package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Quick inbox actions that need network round-trips.
 */
object InboxQuick {

    /** Active contact-outreach sequences, most recently updated first; empty on failure. */
    suspend fun activeSequences(): List<PickerOption> {
        // Any failure, from the query or from parsing, returns an empty list, the same result as
        // having no active sequences.
        return try {
            val rows = Db.from("sequences")
                .select("id, name, status")
                .eq("status", "active")
                .eq("kind", "contact_outreach")
                .order("updated_at", ascending = false)
                .execute()
                .json
            // A response that is not a JSON array also counts as no sequences.
            val arr = rows as? JsonArray ?: return emptyList()
            // Rows without an id are dropped, because the id is what enroll puts in the request
            // path.
            arr.mapNotNull { el ->
                val id = str(el, "id") ?: return@mapNotNull null
                PickerOption(id, str(el, "name") ?: "Untitled")
            }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * Enrolls the contact into the sequence. Shows the server message (or a default) on
     * success and the error message on failure.
     */
    suspend fun enroll(seq: PickerOption, contactId: String) {
        try {
            val resp: JsonElement = Api.postJson(
                "/api/sequences/${seq.id}/enroll",
                body = mapOf("contact_ids" to listOf(contactId)),
            )
            // Runs only after postJson returns without throwing.
            Haptic.success()
            val msg = str(resp, "message") ?: "Added to ${seq.label}"
            Toasts.show(msg)
        } catch (e: Exception) {
            // A null or empty exception message falls back to a fixed text.
            val detail = e.message?.takeIf { it.isNotEmpty() } ?: "Failed to enroll"
            Toasts.error(detail)
        }
    }
}
