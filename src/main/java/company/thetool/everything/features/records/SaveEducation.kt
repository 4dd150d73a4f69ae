/*
 * Writes one education row for a contact. It updates the row with the existing record's id when
 * one is given and inserts a new row otherwise, then reports the outcome with a toast.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import kotlinx.serialization.json.JsonObject

internal suspend fun saveEducation(
    contactId: String,
    name: String,
    existing: JsonObject?,
    nextSortOrder: Int,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    degree: MutableState<String>,
    fieldOfStudy: MutableState<String>,
    startYear: MutableState<String>,
    endYear: MutableState<String>,
    description: MutableState<String>,
) {
    // Set before any work so callers can show that a save is in progress. The outer finally clears
    // it even when the write throws.
    saving.value = true
    val row = mutableMapOf<String, Any?>(
        "contact_id" to contactId,
        "school_name" to name,
        "degree" to degree.value.nilIfBlank(),
        "field_of_study" to fieldOfStudy.value.nilIfBlank(),
        "start_date" to startYear.value.nilIfBlank(),
        "end_date" to endYear.value.nilIfBlank(),
        "description" to description.value.nilIfBlank(),
        "source" to "manual",
        "updated_at" to Instant.now().toString(),
    )
    try {
        try {
            if (existing != null) {
                Db.from("person_education").update(row).eq("id", existing.getId()).execute()
            } else {
                // Only inserts get a sort position, because the key is added on this branch alone,
                // so updates keep the stored order.
                row["sort_order"] = nextSortOrder
                Db.from("person_education").insert(row, false).execute()
            }
            Toasts.show(if (existing == null) "Education added" else "Education updated")
            // Callbacks run only after a successful write. On an exception, neither onSaved nor
            // onDismiss runs.
            onSaved()
            onDismiss()
        } catch (e: Exception) {
            Toasts.error(if (existing == null) "Failed to add education" else "Failed to update education")
        }
    } finally {
        saving.value = false
    }
}
