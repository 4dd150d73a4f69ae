/*
 * Loads company_id from document_companies for the given companies. An id repeats once per
 * matching row, since nothing removes duplicates.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

/**
 * Any failure yields an empty list rather than an exception.
 */
internal suspend fun documentCompanyRows(ids: List<String>): List<JsonNode> = runCatching {
    SupportService.chunked(ids) { part, offset, end ->
        Db.from("document_companies")
            .select("""company_id""")
            .`in`("company_id", part)
            .range(offset, end)
    }
}.getOrDefault(emptyList())
