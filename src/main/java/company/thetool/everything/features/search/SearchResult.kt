/*
 * Decodes one search-response row from a JsonObject into an immutable SearchResult and derives
 * display values from its fields. The from function reads each field through str,
 * HTML-entity-decodes title and subtitle, and stores a missing href as "#". The derived properties
 * id, roleLine and opens are recomputed on each access rather than stored.
 */
package company.thetool.everything.features.search

import company.thetool.everything.data.htmlEntityDecoded
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonObject

// ── Models ──

/**
 * One row in the search response. A row without `type` or `id` is dropped
 * by [from].
 */
data class SearchResult(
    val type: String,
    val rawId: String,
    val title: String,
    val subtitle: String? = null,
    val href: String = "#",
    val domain: String? = null,
    val logoUrl: String? = null,
    val imageUrl: String? = null,
    val jobTitle: String? = null,
    val companyName: String? = null,
    val companyDomain: String? = null,
    val companyLogoUrl: String? = null,
    val matchField: String? = null,
    val matchValue: String? = null,
) {
    /**
     * Joins type and raw id, so type "person" with id "42" gives "person-42", and rows of
     * different types sharing a raw id stay distinct.
     */
    val id: String get() = "$type-$rawId"

    val roleLine: String get() = roleLine(jobTitle, companyName)

    /**
     * A missing href decodes to "#", so this is true only for rows that carried a real, non-empty
     * href.
     */
    val opens: Boolean get() = href != "#" && href.isNotEmpty()

    companion object {
        /** Decode one row. Null if type or id is missing. */
        fun from(o: JsonObject): SearchResult? {
            // Either key missing returns null before any other field is read, which is how rows
            // lacking type or id are dropped.
            val type = o.str("type") ?: return null
            val rawId = o.str("id") ?: return null
            // A missing title, or one that is empty after decoding, becomes "Untitled".
            val title = o.str("title")?.htmlEntityDecoded()?.takeIf { it.isNotEmpty() } ?: "Untitled"
            return SearchResult(
                type = type,
                rawId = rawId,
                title = title,
                subtitle = o.str("subtitle")?.htmlEntityDecoded(),
                href = o.str("href") ?: "#",
                domain = o.str("domain"),
                logoUrl = o.str("logoUrl"),
                imageUrl = o.str("imageUrl"),
                jobTitle = o.str("jobTitle"),
                companyName = o.str("companyName"),
                companyDomain = o.str("companyDomain"),
                companyLogoUrl = o.str("companyLogoUrl"),
                matchField = o.str("matchField"),
                matchValue = o.str("matchValue"),
            )
        }
    }
}
