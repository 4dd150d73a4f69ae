/*
 * Loads up to 100 contact activity_logs rows across many contacts, newest first; errors yield an
 * empty list.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun peopleActivity(contactIds: List<String>): List<JsonObject> {
    // Empty input skips the query.
    if (contactIds.isEmpty()) return emptyList()
    // The in filter takes only the first 200 ids.
    return runCatching {
        RecordsService.rows(
            Db.from("activity_logs")
                .select("*")
                .eq("entity_type", "contact")
                .`in`("entity_id", contactIds.take(200))
                .order("created_at", ascending = false).limit(100)
        )
    }.getOrElse { emptyList() }
}
