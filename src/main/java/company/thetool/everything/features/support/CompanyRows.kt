/*
 * Loads full companies rows for the given ids, one slice at a time; sorting by name applies within
 * each query.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

/**
 * There is no runCatching here, so a failed query reaches the caller.
 */
internal suspend fun companyRows(ids: List<String>): List<JsonNode> = SupportService.chunked(ids) { part, offset, end ->
    Db.from("companies")
        .select("""*""")
        .`in`("id", part)
        .order("name")
        .range(offset, end)
}
