package company.thetool.everything.features.records

import company.thetool.everything.nav.AppNav
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * The conversation-index loader for a contact's/company's full record. Returns the raw inbox
 * conversation rows newest-first, or an empty list when the request fails.
 */
object RecordConversations {

    /**
     * When both ids are given, the contact id is used and the company id is ignored.
     */
    suspend fun load(contactId: String?, companyId: String?): List<JsonObject> {
        val q = when {
            contactId != null -> "contact_id=$contactId"
            companyId != null -> "company_id=$companyId"
            else -> ""
        }
        // Any thrown failure or non-object response ends up as an empty list.
        val res = runCatching {
            RecordsService.get("/api/inbox/entity-conversations?$q")
        }.getOrNull() as? JsonObject
        // Rows without `last_message_at` sort as the epoch, so they land last.
        return res?.rows("conversations")
            ?.sortedByDescending { it.dateOf("last_message_at") ?: Instant.EPOCH }
            .orEmpty()
    }

    /** Open a conversation in the Inbox by id. */
    fun open(nav: AppNav, c: JsonObject) {
        nav.open("/inbox?thread=${c.id}")
    }
}
