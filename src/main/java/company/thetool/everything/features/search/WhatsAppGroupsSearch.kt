/*
 * Posts the query to the member-search endpoint, keeps members not yet linked to a contact, and
 * turns each into a row with a combined phone and group subtitle plus an optional suggested
 * contact match; add later sends the kept member key back to save or link that member.
 */
package company.thetool.everything.features.search

import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.int_
import company.thetool.everything.data.objects
import company.thetool.everything.data.str

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Search WhatsApp group members the user hasn't saved as contacts.
 * The endpoint returns `{ members: [...] }` with snake_case fields
 * (group_count, member_key, name_matches[]).
 */
object WhatsAppGroupsSearch : PlatformSearchProvider {
    override val connected: Boolean = true
    override val connectHref: String = "/settings?tab=integrations#whatsapp"

    override suspend fun search(query: String): Triple<List<PlatformRow>, List<PlatformRow>, String?> {
        val res = runCatching {
            Api.postJson("/api/whatsapp/groups/member-search", mapOf("q" to query, "limit" to 30))
        }.getOrElse { return Triple(emptyList(), emptyList(), it.message) } as? JsonObject
        val members = objects(res?.get("members"))
        val rows = members.asSequence()
            .filter { it["contact_id"] == null || str(it, "contact_id") == null }
            .mapNotNull { m ->
                val memberKey = str(m, "member_key") ?: return@mapNotNull null
                val name = str(m, "name") ?: return@mapNotNull null
                val groupCount = int_(m, "group_count") ?: 0
                val groups = objects(arr(m, "groups"))
                var subtitle = groups.firstNotNullOfOrNull { str(it, "name") }
                // More than one group replaces the first group's name, e.g. group_count 3 gives "3
                // groups".
                if (groupCount > 1) subtitle = "$groupCount groups"
                val phone = str(m, "phone")
                // Phone "555" with subtitle "Team" gives "555 · Team"; with neither present the
                // subtitle is null.
                val joined = listOfNotNull(phone, subtitle).joinToString(" · ").ifEmpty { null }
                val nameMatches = objects(arr(m, "name_matches"))
                val first = nameMatches.firstOrNull()
                // The first name match supplies the suggested contact id and name; with no matches
                // both are null.
                val (linkId, linkName) = if (first != null) (str(first, "contact_id") to str(first, "name")) else (null to null)
                PlatformRow(
                    id = "wa:$memberKey",
                    isCompany = false,
                    name = name,
                    subtitle = joined,
                    raw = JsonObject(mapOf("member_key" to JsonPrimitive(memberKey))),
                    matchId = linkId,
                    matchName = linkName,
                )
            }
            .take(12)
            .toList()
        return Triple(rows, emptyList<PlatformRow>(), null as String?)
    }

    override suspend fun add(row: PlatformRow, toContact: String?): SavedRecord? {
        val body = mutableMapOf<String, Any?>("memberKey" to str(row.raw, "member_key"))
        if (toContact != null) body["contactId"] = toContact
        // A failed request or a null response both make add return null.
        val res = runCatching { Api.postJson("/api/whatsapp/groups/add-member", body) }.getOrNull() ?: return null
        val id = str(res, "contact_id") ?: return null
        return SavedRecord(id, false)
    }
}
