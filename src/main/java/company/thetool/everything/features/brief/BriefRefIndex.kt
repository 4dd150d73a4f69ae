/*
 * Turns a JSON refs object into three id-keyed lookup maps of people, companies and deals,
 * tolerating bad input. parse runs one shared local helper per section; each builder returns null
 * when an entry has no id, and the helper drops those entries and any entry whose builder throws.
 */
package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Index of referenced people, companies and deals, each keyed by id. */
data class BriefRefIndex(
    val people: Map<String, RefPerson> = emptyMap(),
    val companies: Map<String, RefCompany> = emptyMap(),
    val deals: Map<String, RefDeal> = emptyMap(),
) {
    companion object {
        fun parse(j: JsonElement?): BriefRefIndex {
            fun <T : Any> parseMap(key: String, build: (JsonElement) -> T?): Map<String, T> {
                // A missing or non-object section yields an empty map rather than an error.
                val obj = j.o(key) as? JsonObject ?: return emptyMap()
                // Map keys come from the enclosing JSON object, not the inner id: {"p1": {"id":
                // "x"}} maps "p1" to a person whose id is "x".
                return obj.mapNotNull { (id, v) -> runCatching { build(v) }.getOrNull()?.let { id to it } }.toMap()
            }
            return BriefRefIndex(
                people = parseMap("people") { p ->
                    val id = p.s("id") ?: return@parseMap null
                    RefPerson(id, p.s("name") ?: "", p.s("imageUrl"), p.s("companyName"),
                        // true unless "href" is present and explicitly null
                        p !is JsonObject || !p.containsKey("href") || p["href"] !is JsonNull)
                },
                companies = parseMap("companies") { c ->
                    val id = c.s("id") ?: return@parseMap null
                    RefCompany(id, c.s("name") ?: "", c.s("logoUrl"), c.s("domain"))
                },
                deals = parseMap("deals") { d ->
                    val id = d.s("id") ?: return@parseMap null
                    // A missing name becomes an empty string, while stage may stay null.
                    RefDeal(id, d.s("name") ?: "", d.s("stage"))
                },
            )
        }
    }
}
