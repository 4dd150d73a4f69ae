package company.thetool.everything.features.calls

import company.thetool.everything.data.Db
import company.thetool.everything.data.bool
import company.thetool.everything.data.int_
import company.thetool.everything.data.objects
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.str

/**
 * One contact match for the dialer's live autofill while the user types.
 * A contact with several numbers yields several rows, one per number, so the
 * phone card shows every way to call them.
 */
data class DialMatch(
    val contactId: String,
    val name: String,
    val phone: String,
    val phoneType: String?,
    val hasMultiple: Boolean,
    val imageUrl: String?,
    val companyName: String?,
    val companyDomain: String?,
) {
    companion object {
        /**
         * The !contacts_company_id_fkey hint names the foreign key used to embed the company.
         */
        private const val SELECT = "id, name, phone, image_url, companies!contacts_company_id_fkey(name, domain)"

        /** Strip PostgREST .or() delimiters + wildcards so partial input can't corrupt the filter. */
        fun safe(term: String): String = term.replace(Regex("[%,()*#+]"), " ").trim()

        /** Rows matching [primary] first, then ascending by [sort]. */
        fun <T> ordered(rows: List<T>, primary: (T) -> Boolean, sort: (T) -> Int): List<T> =
            rows.sortedWith(compareBy<T>({ if (primary(it)) 0 else 1 }, { sort(it) }))

        suspend fun search(term: String): List<DialMatch> {
            val k = safe(term)
            // Digits come from the raw term, so separators drop out: "555-12" becomes "55512" and
            // can match a number stored without them.
            val digits = term.filter { it.isDigit() }
            val clauses = buildList {
                if (k.isNotEmpty()) add("name.ilike.%$k%")
                // Phone matching waits for three digits, since one or two digits would match most
                // stored numbers.
                if (digits.length >= 3) add("phone.ilike.%$digits%")
            }
            // Input that is empty after stripping, such as "(*)", sends no query.
            if (clauses.isEmpty()) return emptyList()
            // A failed query counts as no matches, so the autofill shows nothing rather than an
            // error.
            val contacts = runCatching {
                Db.from("contacts")
                    .select(SELECT)
                    .or(clauses.joinToString(","))
                    .order("name")
                    .limit(8)
                    .execute().json.objects()
            }.getOrDefault(emptyList()).toMutableList()

            // Typed digits should also match numbers stored in contact_phones, not
            // only contacts.phone. Matching contact ids are looked up first, then the
            // missing contacts are fetched by id and merged into this list.
            if (digits.length >= 3) {
                val knownIds = runCatching {
                    Db.from("contact_phones")
                        .select("contact_id")
                        .ilike("phone", "%$digits%")
                        .limit(20)
                        .execute().json.objects()
                }.getOrDefault(emptyList()).mapNotNull { it.str("contact_id") }.toSet()
                val have = contacts.mapNotNull { it.str("id") }.toSet()
                // Contacts already in the list are not fetched again, and a contact found through
                // several phones is fetched once.
                val missing = (knownIds - have).toList()
                if (missing.isNotEmpty()) {
                    contacts += runCatching {
                        Db.from("contacts")
                            .select(SELECT)
                            .`in`("id", missing)
                            .limit(8)
                            .execute().json.objects()
                    }.getOrDefault(emptyList())
                }
            }

            val ids = contacts.mapNotNull { it.str("id") }
            val numsByContact = mutableMapOf<String, MutableList<Pair<String, String?>>>() // contact → (phone, type), primary first
            val doNotCall = mutableSetOf<String>()
            if (ids.isNotEmpty()) {
                val allPhoneRows = runCatching {
                    Db.from("contact_phones")
                        .select("contact_id, phone, phone_type, is_primary, sort_order, phone_status")
                        .`in`("contact_id", ids)
                        .execute().json.objects()
                }.getOrDefault(emptyList())
                allPhoneRows.filter { it.str("phone_status") == "do_not_call" }.mapNotNullTo(doNotCall) { it.str("contact_id") }
                val phoneRows = allPhoneRows.filter { it.str("phone_status")?.let { s -> s != "do_not_call" } == true }
                // Primary numbers sort before the rest, then by ascending sort_order, with a
                // missing sort_order counted as 0. Each contact's list keeps this order, so its
                // primary number comes first.
                for (r in ordered(phoneRows, { it.bool("is_primary") == true }, { it.int_("sort_order") ?: 0 })) {
                    // Rows missing a phone or contact_id are skipped.
                    val phone = r.str("phone") ?: continue
                    numsByContact.getOrPut(r.str("contact_id") ?: continue) { mutableListOf() }
                        .add(phone to r.str("phone_type"))
                }
            }

            val rows = contacts.flatMap { c ->
                val id = c.str("id") ?: return@flatMap emptyList()
                // With no contact_phones rows, the contact falls back to contacts.phone. With
                // neither, or with only do-not-call rows, it yields no rows.
                val nums = numsByContact[id]
                    ?: if (id in doNotCall) emptyList() else listOfNotNull(c.str("phone")?.let { it to null })
                val company = c["companies"].oneOrFirst()
                // One row per number; all rows of a contact share the same hasMultiple.
                nums.map { (phone, type) ->
                    DialMatch(
                        contactId = id,
                        name = c.str("name") ?: "Unknown",
                        phone = phone,
                        phoneType = type,
                        hasMultiple = nums.size > 1,
                        imageUrl = c.str("image_url"),
                        companyName = company.str("name"),
                        companyDomain = company.str("domain"),
                    )
                }
            }
            // The merge and several numbers per contact can push past 8, so cap again.
            return rows.take(8)
        }
    }
}
