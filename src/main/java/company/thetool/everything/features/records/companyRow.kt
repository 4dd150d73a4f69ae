package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/** The parent company row. */
internal suspend fun companyRow(model: RecordDetailModel, parentId: String): JsonObject? =
    model.svc.row(
        Db.from("companies").select("*").eq("id", parentId),
    )
