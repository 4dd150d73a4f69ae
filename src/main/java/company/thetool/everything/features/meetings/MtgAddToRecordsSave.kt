/*
 * Saves the trimmed text in e as a contact via MeetingsService; on success it confirms with
 * haptics and a toast, hands the new id to onAdded, then closes.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Haptic

internal suspend fun mtgAddToRecordsSave(
    clean: String,
    onAdded: (String) -> Unit,
    onClose: () -> Unit,
    e: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        val id = MeetingsService.addContact(clean, e.value.trim())
        Haptic.success()
        MtgToast.show("Added to everything")
        onAdded(id)
        onClose()
    } catch (ex: Exception) {
        // Only an Api.Failure's message is shown; any other exception gets the generic text.
        val failure = ex as? Api.Failure
        MtgToast.error(failure?.message ?: "Failed to add")
    }
    // The saving flag is cleared whether the contact was added or not
    saving.value = false
}
