/*
 * Posts the same endpoint and body as verifyChannelPhone and returns the service reply as a
 * JsonElement.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

internal suspend fun RecordDetailModel.verifyPhoneNumber(number: String): JsonElement =
    svc.post("/api/enrichment/phone/verify", mapOf("phone" to number, "contactId" to id))
