/*
 * Deletes one messaging link by its id and drops it from the local links list without reloading.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J

suspend fun unlinkPersona(lid: String, links: MutableState<List<J>>) {
    try {
        CAPI.json("DELETE", "/api/icp/messaging-links", mapOf("id" to lid))
        // Runs only if the delete did not throw, so a failed request keeps the list unchanged.
        links.value = links.value.filterNot { it["id"].text == lid }
    } catch (e: Exception) {
        CToasts.show("Failed to link persona", true)
    }
}
