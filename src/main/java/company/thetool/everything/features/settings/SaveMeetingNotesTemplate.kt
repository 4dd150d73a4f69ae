package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// MARK: - Meeting Notes Template

suspend fun saveMeetingNotesTemplate(
    workspaceId: String,
    saving: MutableState<Boolean>,
    draft: MutableState<String>,
    saved: MutableState<String>,
) {
    saving.value = true
    // A blank draft clears the template; otherwise the draft is stored as typed.
    val template = if (draft.value.wsTrimmed() != null) draft.value else null
    try {
        SettingsDB.update(
            "workspaces",
            mapOf("meeting_notes_template" to template),
            id = workspaceId,
        )
        SettingsToaster.success("Meeting notes template saved")
        // On success draft and saved match, with an empty string for a cleared template.
        saved.value = template ?: ""
        draft.value = template ?: ""
    } catch (_: Exception) {
        SettingsToaster.error("Failed to save template")
    }
    // Reached after success and after failure, because the catch does not return.
    saving.value = false
}
