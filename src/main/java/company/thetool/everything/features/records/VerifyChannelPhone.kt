/*
 * Asks the phone-verify endpoint to check number, sending this record's id as contactId.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

internal suspend fun RecordDetailModel.verifyChannelPhone(number: String): JsonElement =
    svc.post("/api/enrichment/phone/verify", mapOf("phone" to number, "contactId" to id))
