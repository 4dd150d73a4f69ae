/*
 * Describes a tutorial guide, with a text search and link, date and headings derived from its body
 * and release. Each derived property is recomputed on every access.
 */
package company.thetool.everything.features.settings

import java.time.LocalDate

class TutGuide(
    val slug: String,
    val title: String,
    val summary: String,
    val category: String,
    val stage: String,
    val release: TutRelease?,
    val keywords: List<String>,
    /** Slugs of related guides. */
    val related: List<String>,
    val body: List<TutBlock>,
) {
    /**
     * The href of the first Cta block, or null when the body has none.
     */
    val primaryHref: String? get() = body.filterIsInstance<TutBlock.Cta>().firstOrNull()?.href

    /**
     * Case-insensitive substring match over title, summary, category and
     * keywords; a blank query matches everything.
     */
    fun matches(query: String): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        // Fields are joined with spaces, so a query can span two of them: title "Intro" and
        // summary "Video" match "intro video".
        val haystack = (listOf(title, summary, category) + keywords).joinToString(" ").lowercase()
        return q in haystack
    }

    /**
     * Parsed as ISO yyyy-MM-dd; a malformed date gives null instead of throwing.
     */
    val releaseDate: LocalDate? get() = release?.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val headings: List<String> get() = body.filterIsInstance<TutBlock.Heading>().map { it.text }
}
