/*
 * Fetches up to three deals ordered on updated_at, with name, stage and the linked companies'
 * name, domain and logo_url nested through deal_companies.
 */
package company.thetool.everything.features.search

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class SeedDealsQuery {
    /**
     * The result is never null, because any failure falls back to an empty list.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<JsonObject> = runCatching {
        Db.from("deals")
            .select(
                "id, name, stage, updated_at, " +
                    "deal_companies(companies(name, domain, logo_url))",
            )
            .order("updated_at", false)
            .limit(3)
            .execute()
            .array
            .objects()
    }.getOrElse { emptyList() }
}
