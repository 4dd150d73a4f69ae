/*
 * Saves a contact's work-experience row from form state. It updates the row whose id comes from
 * the existing record, or inserts a new row, then shows a toast and calls the callbacks. A current
 * experience also copies its title onto the contact.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate

internal suspend fun saveRecordExperience(
    contactId: String,
    title: String,
    companyName: String,
    existing: JsonObject?,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    companyId: MutableState<String?>,
    description: MutableState<String>,
    location: MutableState<String>,
    start: MutableState<LocalDate?>,
    current: MutableState<Boolean>,
    end: MutableState<LocalDate?>,
) {
    saving.value = true
    try {
        val payload =
            mapOf(
                "contact_id" to contactId,
                "title" to title,
                "company_name" to companyName,
                "company_id" to companyId.value,
                "description" to nilIfBlank(description.value),
                "location" to nilIfBlank(location.value),
                "start_date" to start.value?.toString(),
                "end_date" to if (!current.value) end.value?.toString() else null,
                "is_current" to current.value,
                "source" to "manual",
                "updated_at" to Instant.now().toString(),
            )
        if (existing != null) {
            Db
                .from("person_experiences")
                .update(payload)
                .eq("id", getId(existing))
                .execute()
        } else {
            Db.from("person_experiences").insert(payload, false).execute()
        }
        // If marked current, sync the contact's job title; failures here are ignored
        if (current.value) {
            // If the contact update fails, the experience save still counts as successful.
            runCatching {
                Db
                    .from("contacts")
                    .update(mapOf("job_title" to title))
                    .eq("id", contactId)
                    .execute()
            }
        }
        Toasts.show(if (existing == null) "Experience added" else "Experience updated")
        // onSaved runs before onDismiss. Neither runs if the write throws.
        onSaved()
        onDismiss()
    } catch (e: Exception) {
        Toasts.error(if (existing == null) "Failed to add experience" else "Failed to update experience")
    } finally {
        // The saving flag is reset after both success and failure, so the form never stays stuck
        // saving.
        saving.value = false
    }
}
