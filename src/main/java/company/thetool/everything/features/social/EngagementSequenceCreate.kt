/*
 * Posts a new sequence of kind linkedin_engagement built from the form's name and description,
 * then reports the result through the callbacks and the shared failure and busy states.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic

internal suspend fun engagementSequenceCreate(
    close: () -> Unit,
    created: (String) -> Unit,
    name: MutableState<String>,
    description: MutableState<String>,
    failure: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only the name is trimmed; the description is sent exactly as typed.
        val body = mapOf(
            "name" to name.value.trim(),
            "description" to description.value,
            "kind" to "linkedin_engagement",
        )
        val response = Api.postJson("/api/sequences", body)
        val id = str(response, "id")
        Haptic.success()
        // A response with no id still counts as success, so the form just closes instead of
        // opening a new sequence.
        if (id.isNullOrEmpty()) {
            close()
        } else {
            created(id)
        }
    } catch (_: Exception) {
        failure.value = "Failed to create sequence"
    }
    // Reached after both success and a caught failure, so busy is cleared either way.
    busy.value = false
}
