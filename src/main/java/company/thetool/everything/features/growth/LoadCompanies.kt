/*
 * Fetches the companies whose ids are given, with four display columns.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadCompanies(ids: List<String>): List<SJ> {
    // No ids means no query; returns an empty list.
    if (ids.isEmpty()) return emptyList()
    return rows(
        Db.from("companies").select(columns = "id, name, domain, logo_url")
            .`in`("id", ids),
    )
}
