/*
 * Loads up to 100 activity_logs rows for one entity, newest created_at first. Any error from the
 * query gives an empty list instead of propagating.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun ownActivity(entity: String, entityId: String): List<JsonObject> =
    runCatching {
        RecordsService.rows(
            Db.from("activity_logs")
                .select("*").eq("entity_type", entity).eq("entity_id", entityId)
                .order("created_at", ascending = false).limit(100)
        )
    }.getOrElse { emptyList() }
