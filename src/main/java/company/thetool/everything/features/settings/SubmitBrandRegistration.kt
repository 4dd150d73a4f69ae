/*
 * Submits a brand registration by posting a body built from form fields. On success it stores the
 * response in registration, passes it to onUpdate and sets step to "status". The submitting flag
 * is set for the whole attempt. If any Exception is caught, only an error toast is shown,
 * registration and step are left unchanged, and the flag is still cleared.
 */
package company.thetool.everything.features.settings

import company.thetool.everything.features.records.nilIfBlank
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun submitBrandRegistration(
    onUpdate: (SJ) -> Unit,
    submitting: MutableState<Boolean>,
    fields: SnapshotStateMap<String, String>,
    registration: MutableState<SJ?>,
    step: MutableState<String>,
) {
    submitting.value = true
    try {
        // Blank handling differs by field: nilIfBlank is used for EIN, website, contact name and
        // phone; ifEmpty for industry and category keeps whitespace-only values; name and email
        // are trimmed. The country is always "US".
        val body = mapOf(
            "businessName" to fieldValue(fields, "businessName").trim(),
            "businessEin" to nilIfBlank(fieldValue(fields, "businessEin")),
            "businessType" to fieldValue(fields, "businessType"),
            "businessIndustry" to fieldValue(fields, "businessIndustry").ifEmpty { null },
            "callCategory" to fieldValue(fields, "callCategory").ifEmpty { null },
            "businessWebsite" to nilIfBlank(fieldValue(fields, "businessWebsite")),
            "businessAddress" to mapOf(
                "street" to fieldValue(fields, "street"),
                "city" to fieldValue(fields, "city"),
                "state" to fieldValue(fields, "state"),
                "zip" to fieldValue(fields, "zip"),
                "country" to "US",
            ),
            "contactName" to nilIfBlank(fieldValue(fields, "contactName")),
            "contactEmail" to fieldValue(fields, "contactEmail").trim(),
            "contactPhone" to nilIfBlank(fieldValue(fields, "contactPhone")),
        )
        val json: SJ = SettingsHTTP.post("/api/twilio/a2p/register", body)
        registration.value = json
        onUpdate(json)
        SettingsToaster.success("Brand registration submitted!")
        step.value = "status"
    } catch (caught: Exception) {
        SettingsToaster.error(caught, "Registration failed")
    }
    submitting.value = false
}
