/*
 * Saves an edited email component or snippet to its table, then gives onSaved a copy of the row
 * with the new values merged in, shows a toast and closes the sheet. On failure it only shows an
 * error toast. In both cases it clears savingState at the end.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class ChipEditSheetSave(
    private val subjectLine: Boolean,
    private val isComponent: Boolean,
    private val row: J,
    private val onSaved: (J) -> Unit,
    private val onDismiss: () -> Unit,
    private val textState: MutableState<String>,
    private val subjectState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
) {
    suspend fun save() {
        // The patch holds only body, updated_at and, for rows with a subject line, subject, so no
        // other column is written.
        val patch = mutableMapOf<String, Any?>("body" to textState.value)
        patch["updated_at"] = Instant.now().toString()
        if (subjectLine) patch["subject"] = subjectState.value
        try {
            CAPI.update(
                table = if (isComponent) "email_components" else "email_snippets",
                id = row.get("id").text ?: "",
                values = patch,
            )
            // The saved row is built locally from the old row instead of being fetched again. Its
            // updated_at keeps the value it was loaded with.
            val merged = row.jsonObject.toMutableMap()
            merged["body"] = JsonPrimitive(textState.value)
            if (subjectLine) merged["subject"] = JsonPrimitive(subjectState.value)
            onSaved(J(JsonObject(merged)))
            CToasts.show(if (isComponent) "Component updated" else "Snippet updated")
            onDismiss()
        } catch (e: Exception) {
            // onSaved and onDismiss are not called here, so the sheet stays open with the user's
            // edits.
            CToasts.show(
                if (isComponent) "Failed to update component" else "Failed to update snippet",
                error = true,
            )
        }
        // Runs after both success and failure, so the saving flag is cleared either way.
        savingState.value = false
    }
}
