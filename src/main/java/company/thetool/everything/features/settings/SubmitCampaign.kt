/*
 * Posts a campaign request built from form fields and the given valid sample messages. On success
 * it stores the response, reports it through onUpdate and sets step to "status". On failure it
 * only shows an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun submitCampaign(
    valid: List<String>,
    onUpdate: (SJ) -> Unit,
    submitting: MutableState<Boolean>,
    fields: SnapshotStateMap<String, String>,
    registration: MutableState<SJ?>,
    step: MutableState<String>,
) {
    submitting.value = true
    try {
        // This body adds no trimming or blank checks of its own, and valid is sent as the
        // sampleMessages list as given.
        val body = mapOf(
            "useCase" to fieldValue(fields, "useCase"),
            "sampleMessages" to valid,
            "optInDescription" to fieldValue(fields, "optIn"),
            "optInKeywords" to fieldValue(fields, "optInKeywords"),
            "optOutKeywords" to fieldValue(fields, "optOutKeywords"),
        )
        val json: SJ = SettingsHTTP.post("/api/twilio/a2p/campaign", body)
        registration.value = json
        onUpdate(json)
        SettingsToaster.success("Campaign submitted for review!")
        step.value = "status"
    } catch (caught: Exception) {
        SettingsToaster.error(caught, "Campaign submission failed")
    }
    submitting.value = false
}
