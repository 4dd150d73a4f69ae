/*
 * Submits a manually entered job to the job board and reports the result to the caller. save()
 * passes true to the saving setter, builds the request body from the form states, and posts it. On
 * success it fires a haptic, hands the parsed JobItem to onCreated and then calls onDismiss. Any
 * Exception instead shows an error toast.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Haptic

internal class AddJobSaveAction(
    private val onCreated: (JobItem) -> Unit,
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val company: MutableState<String>,
    private val location: MutableState<String>,
    private val applyUrl: MutableState<String>,
    private val notes: MutableState<String>,
    private val status: MutableState<String>,
) {
    suspend fun save() {
        setAddJobSaving(saving, true)
        try {
            // Optional fields that trim to empty are sent as null, so a location of "  " becomes
            // null, while title and company stay as empty strings.
            val body = mapOf(
                "title" to addJobTitleOf(title).trim(),
                "company_name" to addJobCompanyOf(company).trim(),
                "location" to addJobLocationOf(location).trim().ifEmpty { null },
                "apply_url" to addJobApplyUrlOf(applyUrl).trim().ifEmpty { null },
                "notes" to addJobNotesOf(notes).trim().ifEmpty { null },
                "status" to addJobStatusOf(status),
                "source" to "manual",
            )
            val json = SettingsHTTP.post("/api/job-board/jobs", body)
                .get("job")
            Haptic.success()
            onCreated(JobItem.from(json))
            onDismiss()
        } catch (_: Exception) {
            GrowthToasts.show("Couldn't add the job", true)
        }
        // Reached after both success and a caught failure.
        setAddJobSaving(saving, false)
    }
}
