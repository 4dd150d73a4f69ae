package company.thetool.everything.features.calls

import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.str

/** A call task picked for the blitz, with its contact and company joined in. */
data class BlitzTask(
    val id: String,
    val title: String?,
    val contactId: String? = null,
    val contactName: String? = null,
    val contactImage: String? = null,
    val contactPhone: String? = null,
    val companyId: String? = null,
    val companyName: String? = null,
    val companyDomain: String? = null,
) {
    companion object {
        /** One task by id; null when it is missing or the query fails. */
        suspend fun load(id: String): BlitzTask? {
            val row = runCatching {
                Db.from("tasks")
                    .select("id, title, contact_id, company_id, contacts(name, image_url, phone), companies(name, domain)")
                    .eq("id", id)
                    .execute()
                    .json
                    .objects()
                    .firstOrNull()
            }.getOrNull() ?: return null
            val contact = row["contacts"].oneOrFirst()
            val company = row["companies"].oneOrFirst()
            return BlitzTask(
                id = row.str("id") ?: id,
                title = row.str("title"),
                contactId = row.str("contact_id"),
                contactName = contact.str("name"),
                contactImage = contact.str("image_url"),
                contactPhone = contact.str("phone"),
                companyId = row.str("company_id"),
                companyName = company.str("name"),
                companyDomain = company.str("domain"),
            )
        }
    }
}
