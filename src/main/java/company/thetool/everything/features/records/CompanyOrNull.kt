package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** Null when there is no company id or the lookup fails. */
internal suspend fun RecordDetailModel.companyOrNull(companyId: String?): JsonObject? =
    if (companyId == null) null else safe { companyRow(companyId) }
