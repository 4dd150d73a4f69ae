/*
 * Builds contact records with the contact's company name and domain joined in, either from a JSON
 * object already in hand or by querying the contacts table with its company embedded. from accepts
 * snake_case or camelCase image keys and a flat or nested company, while load reads only the row
 * shape its own select returns.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException

/** A contact resolved for the call (name + company joined in). */
data class BlitzPerson(
    val id: String,
    val name: String,
    val imageUrl: String? = null,
    val companyId: String? = null,
    val companyName: String? = null,
    val companyDomain: String? = null,
    val phone: String? = null,
    val status: String? = null,
) {
    companion object {
        /**
         * A missing id becomes an empty string and a missing name becomes "Unknown"; flat
         * company_name and company_domain take precedence over the nested company object.
         */
        fun from(j: JsonObject): BlitzPerson =
            BlitzPerson(
                id = j.str("id") ?: "",
                name = j.str("name") ?: "Unknown",
                imageUrl = j.str("image_url") ?: j.str("imageUrl"),
                companyId = j.str("company_id"),
                companyName = j.str("company_name") ?: j.obj("company").str("name"),
                companyDomain = j.str("company_domain") ?: j.obj("company").str("domain"),
                phone = j.str("phone"),
                status = j.str("status"),
            )

        /** One round-trip for all the given contact ids; an empty list on failure. */
        suspend fun load(ids: List<String>): List<BlitzPerson> {
            // Returns early so that an empty id list never reaches the query.
            if (ids.isEmpty()) return emptyList()
            // Any failure in the query other than cancellation yields an empty list, so callers cannot tell a failure from
            // no matches.
            val rows = runCatching {
                // The embed hint names the foreign key used to join companies, and the in filter
                // fetches every requested id in one request.
                Db.from("contacts")
                    .select("id, name, image_url, company_id, phone, status, companies!contacts_company_id_fkey(name, domain)")
                    .`in`("id", ids)
                    .execute()
                    .json
                    .objects()
            }.getOrElse { if (it is CancellationException) throw it; emptyList() }
            // Only returned rows are mapped, so an id with no matching contact produces no entry,
            // and the result can be shorter than ids.
            return rows.map { row ->
                val co = row["companies"].oneOrFirst()
                BlitzPerson(
                    id = row.str("id") ?: "",
                    name = row.str("name") ?: "Unknown",
                    imageUrl = row.str("image_url"),
                    companyId = row.str("company_id"),
                    companyName = co.str("name"),
                    companyDomain = co.str("domain"),
                    phone = row.str("phone"),
                    status = row.str("status"),
                )
            }
        }
    }
}
