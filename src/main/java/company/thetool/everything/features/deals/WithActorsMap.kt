package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

/** Bulk-resolve actor ids to their profile rows. */
suspend fun withActorsMap(ids: List<String>): List<JsonObject>? =
    DealsService.safe { RecordsService.rows(Db.from("profiles").select("id, full_name, avatar_url").`in`("id", ids)) }
