/*
 * Posts a link between the template and the chosen persona, then reloads both the links and
 * personas state through templatePersonasFieldLoad. Any failure other than a 409 shows an error
 * toast and returns without reloading.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J

suspend fun linkPersona(
    templateId: String,
    p: J,
    links: MutableState<List<J>>,
    personas: MutableState<List<J>>
) {
    try {
        CAPI.json(
            "POST",
            "/api/icp/messaging-links",
            mapOf("template_id" to templateId, "persona_profile_id" to p["id"].text)
        )
    } catch (e: Exception) {
        // A 409 conflict is not reported; the links are reloaded as on success.
        val http = e as? CAPI.Failure
        // The safe cast yields null for any exception that is not a CAPI.Failure, so such errors
        // always take the toast path.
        if (http == null || http.status != 409) {
            CToasts.show("Failed to link persona", true)
            return
        }
    }
    // Reached after a successful post or a 409.
    templatePersonasFieldLoad(templateId, links, personas)
}
