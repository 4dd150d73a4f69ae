/*
 * Builds a one-line job title and company summary for a conversation's contact. When the
 * conversation has a contact id, load queries that contact row with its joined company; otherwise
 * it uses the conversation subtitle as the title. line then joins whichever parts are present.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.data.Db
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonObject

/** Contact header line: job title and company, plus the company domain. */
data class ContactHeader(
    val jobTitle: String? = null,
    val companyName: String? = null,
    val companyDomain: String? = null,
) {
    val line: String?
        get() = when {
            // For example, title "CTO" and company "Acme" give "CTO at Acme", a single present
            // part is returned alone, and neither gives null.
            jobTitle != null && companyName != null -> "$jobTitle at $companyName"
            else -> jobTitle ?: companyName
        }

    companion object {
        /** Loads the header for a conversation from its linked contact and company, falling back to the conversation's own fields. */
        suspend fun load(c: InboxConversation): ContactHeader? {
            val contactId = c.contactId
            if (contactId == null) {
                val subtitle = c.contactSubtitle
                return if (subtitle != null) ContactHeader(jobTitle = subtitle) else null
            }
            // Any failure of the query yields null, so load returns null instead of throwing.
            val json = try {
                Db.from("contacts")
                    .select("job_title, company:companies!contacts_company_id_fkey(name, domain)")
                    .eq("id", contactId).single().execute().json
            } catch (e: Throwable) {
                null
            } ?: return null
            val company = (json as? JsonObject)?.get("company").oneOrFirst()
            // Name and domain fall back to the conversation's own values when the joined company
            // lacks them, but the title has no fallback.
            return ContactHeader(
                jobTitle = json.str("job_title"),
                companyName = company.str("name") ?: c.companyName,
                companyDomain = company.str("domain") ?: c.companyDomain,
            )
        }
    }
}
