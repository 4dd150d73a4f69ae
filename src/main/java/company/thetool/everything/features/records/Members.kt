package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** Members as returned by RecordsService.members. */
internal suspend fun RecordDetailModel.members(): List<JsonObject> = svc.members()
