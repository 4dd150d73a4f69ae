/*
 * Saves the base resume text by creating a resume or updating an existing one, with the same
 * success and failure handling as the add-job action.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Haptic

internal class BaseResumeSaveAction(
    private val resume: SJ?,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val content: MutableState<String>,
) {
    suspend fun save() {
        setBaseResumeSaving(saving, true)
        try {
            val id = resume?.get("id")?.text
            // A resume with an id is patched in place with only its content; with no resume or no
            // id, a new one of kind base is posted.
            if (id != null) {
                SettingsHTTP.patch("/api/job-board/resumes/$id", mapOf("content" to baseResumeContentOf(content)))
            } else {
                SettingsHTTP.post(
                    "/api/job-board/resumes",
                    mapOf("kind" to "base", "content" to baseResumeContentOf(content)),
                )
            }
            Haptic.success()
            onSaved()
            onDismiss()
        } catch (_: Exception) {
            GrowthToasts.show("Couldn't save the resume", true)
        }
        // Reached after both success and a caught failure.
        setBaseResumeSaving(saving, false)
    }
}
