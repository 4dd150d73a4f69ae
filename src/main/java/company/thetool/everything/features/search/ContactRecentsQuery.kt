/*
 * Loads contacts whose id is in contactIds, each with its company's name, domain and logo_url
 * nested under a company key through the contacts_company_id_fkey relation.
 */
package company.thetool.everything.features.search

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class ContactRecentsQuery(private val contactIds: List<String>) {
    suspend operator fun invoke(scope: CoroutineScope): List<JsonObject>? {
        // Empty input returns an empty list at once and skips the query.
        if (contactIds.isEmpty()) return emptyList()
        // getOrNull turns any failure into null, unlike the seed queries, which fall back to an
        // empty list.
        return runCatching {
            Db.from("contacts")
                .select(
                    "id, name, image_url, job_title, updated_at, " +
                        "company:companies!contacts_company_id_fkey(name, domain, logo_url)",
                )
                .`in`("id", contactIds)
                .execute()
                .array
                .objects()
        }.getOrNull()
    }
}
