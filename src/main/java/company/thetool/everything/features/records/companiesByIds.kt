package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/** Companies with the given ids. */
internal suspend fun companiesByIds(model: RecordDetailModel, ids: List<String>): List<JsonObject> =
    model.svc.rows(
        Db.from("companies")
            .select("id, name, domain, logo_url")
            .`in`("id", ids),
    )
