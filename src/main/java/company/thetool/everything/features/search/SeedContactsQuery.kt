/*
 * Fetches up to six contacts ordered on updated_at, using the same columns and nested company as
 * ContactRecentsQuery, and takes no id filter.
 */
package company.thetool.everything.features.search

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class SeedContactsQuery {
    /**
     * getOrElse turns any failure into an empty list, so an error cannot be told apart from having
     * no rows.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<JsonObject> = runCatching {
        Db.from("contacts")
            .select(
                "id, name, image_url, job_title, updated_at, " +
                    "company:companies!contacts_company_id_fkey(name, domain, logo_url)",
            )
            .order("updated_at", false)
            .limit(6)
            .execute()
            .array
            .objects()
    }.getOrElse { emptyList() }
}
