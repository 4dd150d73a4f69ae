/*
 * Reads the persona editor's state holders into a request map and either creates or updates the
 * persona on the server. The saving flag is set before the request and cleared after it. On
 * success the code gives haptic feedback and then calls onSaved and onDismiss in that order. On
 * failure it keeps the editor open and shows an error toast.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Haptic

internal suspend fun saveIcpPersona(
    id: String?,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    tier: MutableState<Int>,
    position: MutableState<String>,
    goal: MutableState<String>,
    goalCustom: MutableState<String>,
    titles: MutableState<List<String>>,
    departments: MutableState<List<String>>,
    seniority: MutableState<List<String>>,
    responsibilities: MutableState<String>,
    pains: MutableState<List<String>>,
    angle: MutableState<String>,
    outreach: MutableState<String>,
    linked: MutableState<List<String>>,
) {
    saving.value = true
    // goal_custom is sent only when goal is "custom" and the trimmed text is non-empty, so goal
    // "custom" with "  " sends null.
    val goalCustomPayload = if (goal.value == "custom") goalCustom.value.trim().ifEmpty { null } else null
    // Optional free-text fields are trimmed and become null when blank, while lists are sent as
    // they are, even when empty.
    val payload = mapOf(
        "name" to name.value.trim(),
        "tier" to tier.value,
        "org_position" to position.value,
        "goal" to goal.value,
        "goal_custom" to goalCustomPayload,
        "titles" to titles.value,
        "departments" to departments.value,
        "seniority_levels" to seniority.value,
        "responsibilities" to responsibilities.value.trim().ifEmpty { null },
        "pain_points" to pains.value,
        "messaging_angle" to angle.value.trim().ifEmpty { null },
        "outreach_notes" to outreach.value.trim().ifEmpty { null },
        "linked_company_profile_ids" to linked.value,
    )
    try {
        // A non-null id updates that persona, and a null id creates a new one.
        if (id != null) {
            SettingsHTTP.patch("/api/icp/personas/$id", payload)
        } else {
            SettingsHTTP.post("/api/icp/personas", payload)
        }
        Haptic.success()
        onSaved()
        onDismiss()
    } catch (_: Exception) {
        Haptic.warning()
        GrowthToasts.show("Couldn't save the persona", error = true)
    }
    saving.value = false
}
