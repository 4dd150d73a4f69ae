/*
 * Loads the company_id and domain rows from company_email_domains for the given company ids, one
 * slice of ids at a time.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

/**
 * runCatching turns any failure into an empty list, so a caller cannot tell a failed load from
 * companies with no domains.
 */
internal suspend fun companyEmailDomainRows(ids: List<String>): List<JsonNode> = runCatching {
    SupportService.chunked(ids) { part, offset, end ->
        Db.from("company_email_domains")
            .select("""company_id, domain""")
            .`in`("company_id", part)
            .range(offset, end)
    }
}.getOrDefault(emptyList())
