/*
 * Posts value to the verify-email endpoint with the record's id as contactId; when saved is null,
 * emailId goes out as null.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.verifyChannelEmail(
    value: String, saved: JsonObject?,
): JsonElement = svc.post(
    "/api/verify-email",
    mapOf("email" to value, "emailId" to saved?.id, "contactId" to id),
)
