package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/** Loads the company row with the given id. */
internal suspend fun RecordDetailModel.companyRow(companyId: String): JsonObject? =
    svc.row(
        Db.from("companies")
            .select("*")
            .eq("id", companyId)
    )
