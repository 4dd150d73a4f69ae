package company.thetool.everything.features.sequences

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic

/**
 * Submits the "create sequence" bottom sheet form.
 *
 * Trims the name, passes the description and the picked `kind` to
 * [SeqService.create], then fires `Haptic.success()` + `onDismiss()` and
 * calls `onCreated(id)` when a non-empty id came back. Errors map to a
 * generic "Failed to create sequence" inline note and a `Haptic.warning()`.
 * The creating flag is cleared afterwards.
 */
internal suspend fun createSequence(
    kind: String,
    nameText: MutableState<String>,
    descText: MutableState<String>,
    errorText: MutableState<String?>,
    isCreating: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
) {
    try {
        val name = nameText.value.trim()
        val description = descText.value
        val newId = SeqService.create(name, description, kind)
        Haptic.success()
        onDismiss()
        // An empty id still counts as success: the sheet closes and success feedback plays, but
        // onCreated is not called.
        if (newId.isNotEmpty()) {
            onCreated(newId)
        }
    } catch (e: Exception) {
        errorText.value = "Failed to create sequence"
        Haptic.warning()
    }
    // Runs after both success and a caught failure, so the form can be submitted again.
    isCreating.value = false
}
