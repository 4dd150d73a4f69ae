package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** The contact's e-mail rows; null when the lookup fails. */
internal suspend fun RecordDetailModel.contactEmails(): List<JsonObject>? =
    safe { contactEmailRows() }
