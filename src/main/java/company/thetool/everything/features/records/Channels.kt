package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** Channel rows of this record, loaded through safe. */
internal suspend fun RecordDetailModel.channels(): List<JsonObject>? = safe { svc.channelRows(id) }
