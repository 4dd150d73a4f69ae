/*
 * Sends the same verify-email request body as verifyChannelEmail; when primary is null, emailId
 * goes out as null.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.verifyEmailAddress(
    address: String, primary: JsonObject?,
): JsonElement = svc.post(
    "/api/verify-email",
    mapOf("email" to address, "emailId" to primary?.id, "contactId" to id),
)
