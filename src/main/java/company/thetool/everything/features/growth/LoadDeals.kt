/*
 * Fetches deals by id, each nested with its deal_companies links and the linked company's display
 * fields.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

/** Deals with their linked companies embedded. */
internal suspend fun loadDeals(ids: List<String>): List<SJ> {
    // Empty input returns early without touching the database.
    if (ids.isEmpty()) return emptyList()
    return rows(
        Db.from("deals").select(
            columns = "id, deal_companies(company_id, " +
                "companies(id, name, domain, logo_url))",
        ).`in`("id", ids),
    )
}
