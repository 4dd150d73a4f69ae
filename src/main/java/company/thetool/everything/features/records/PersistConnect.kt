/*
 * Posts a pending connection request for this contact to the persist endpoint.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.persistConnect(r: JsonObject) = svc.post(
    "/api/linkedin/connect/persist", buildMap {
        // A missing linkedin_urn or workspaceId is sent as an empty string rather than left out.
        put("profileUrn", r.text("linkedin_urn") ?: "")
        put("contactId", id)
        put("workspaceId", workspaceId ?: "")
        put("status", "pending")
        put("customMessage", null)
    },
)
