/*
 * Loads companies whose id is in companyIds, requesting id, name, domain and logo_url, and returns
 * each row as a JsonObject.
 */
package company.thetool.everything.features.search

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CompanyRecentsQuery(private val companyIds: List<String>) {
    suspend operator fun invoke(scope: CoroutineScope): List<JsonObject>? {
        // No ids gives an empty list without running the query.
        if (companyIds.isEmpty()) return emptyList()
        // Any thrown failure becomes null, so callers can tell a failed load from an empty id
        // list.
        return runCatching {
            Db.from("companies")
                .select("id, name, domain, logo_url")
                .`in`("id", companyIds)
                .execute()
                .array
                .objects()
        }.getOrNull()
    }
}
