/*
 * Inserts a CC recipient for a document from the trimmed name and email, passes onChange the items
 * plus the returned row, then shows a toast and clears the form.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J

suspend fun addCcRecipient(
    documentId: String,
    onChange: (List<J>) -> Unit,
    items: List<J>,
    name: MutableState<String>,
    email: MutableState<String>,
    adding: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        val row = CAPI.insert(
            "cc_recipients",
            mapOf(
                "document_id" to documentId,
                "name" to name.value.trim(),
                "email" to email.value.trim(),
            ),
        )
        onChange(items + row)
        CToasts.show("Added ${name.value.trim()} to CC")
        name.value = ""
        email.value = ""
        adding.value = false
    } catch (e: Exception) {
        // Name, email and adding are left as they were, so the entered values stay in the form.
        CToasts.show("Failed to add CC recipient: ${cMessage(e, "try again")}", true)
    }
    // Reached after success or a caught exception.
    saving.value = false
}
