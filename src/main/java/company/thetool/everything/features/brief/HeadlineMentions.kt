package company.thetool.everything.features.brief

/**
 * Splits a headline into plain text, person and company segments by matching the
 * names of the entities in a [BriefRefIndex].
 */
object HeadlineMentions {

    // soft aliases only count where the text reads them as a name
    private data class Alias(val alias: String, val isPerson: Boolean, val id: String, val soft: Boolean = false)

    // a determiner (optionally followed by "own") right before the match means the
    // word is used as a common noun there, not as a name
    private val determined = Regex(
        """\b(?:the|a|an|his|her|their|my|our|your|its|this|that)\s+(?:own\s+)?$""",
        RegexOption.IGNORE_CASE,
    )

    /** True unless the match starts lowercase or follows a determiner. */
    private fun readsAsName(text: String, start: Int, matched: String): Boolean =
        matched.firstOrNull()?.isLowerCase() != true && !determined.containsMatchIn(text.substring(0, start))

    // Minimum length for full names, first names and company names to become aliases.
    private const val MIN_ALIAS = 3

    private fun aliases(index: BriefRefIndex): List<Alias> {
        val out = ArrayList<Alias>()
        val firstNames = HashMap<String, MutableList<String>>() // firstlower → personIds
        for (p in index.people.values) {
            val full = p.name.trim()
            if (full.length >= MIN_ALIAS && full.lowercase() != "unknown") {
                out += Alias(full, true, p.id)
            }
            // first names, collected per person to find the unique ones
            val first = full.split(Regex("\\s+")).firstOrNull().orEmpty()
            if (first.length >= MIN_ALIAS) firstNames.getOrPut(first.lowercase()) { mutableListOf() } += p.id
        }
        // a first name carried by exactly one person also stands for that person, but
        // only softly and only when no company carries the same name
        val companyTokens = index.companies.values.map { it.name.trim().lowercase() }.toSet()
        for ((first, ids) in firstNames) {
            // A shared first name is ambiguous, and one equal to a company name would compete with
            // that company.
            if (ids.size != 1 || first in companyTokens) continue
            val p = index.people[ids[0]] ?: continue
            val full = p.name.trim()
            // A one-word name already has its full-name alias, so a soft copy would only duplicate
            // it.
            if (full.lowercase() == first) continue
            out += Alias(full.split(Regex("\\s+")).firstOrNull() ?: full, true, p.id, soft = true)
        }
        for (c in index.companies.values) {
            val name = c.name.trim()
            if (name.length >= MIN_ALIAS && name.lowercase() != "unknown") out += Alias(name, false, c.id)
        }
        // longest alias first, then hard before soft, people before companies, then by
        // id, so a full name claims its span before a shorter alias does
        return out.sortedWith(compareBy({ -it.alias.length }, { it.soft }, { !it.isPerson }, { it.id }))
    }

    fun split(text: String, index: BriefRefIndex): List<HeadlineSegment> {
        data class Hit(val range: IntRange, val alias: Alias, val text: String)

        if (text.isEmpty()) return emptyList()
        val aliases = aliases(index)
        if (aliases.isEmpty()) return listOf(HeadlineSegment.Text(text))

        val hits = ArrayList<Hit>()
        // word-bounded matches, longest alias first; a match may carry a possessive
        // "'s", and spans already taken by an earlier hit are skipped
        for (a in aliases) {
            /**
             * Lookarounds instead of \b so aliases ending in punctuation still match; case is
             * ignored, so hard aliases also match lowercase text.
             */
            val re = Regex("(?<![A-Za-z0-9_])${Regex.escape(a.alias)}(?:['’]s)?(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
            for (m in re.findAll(text)) {
                // the segment keeps the bare name, without the possessive
                val name = m.value.take(a.alias.length)
                // The range covers only the bare name, so in "Ana's plan" the hit is 0..2 and "'s
                // plan" stays plain text.
                val r = m.range.first until (m.range.first + name.length)
                // Overlap test on inclusive ranges; since aliases come longest first, a full name
                // keeps its span over a first name inside it.
                if (hits.any { r.first <= it.range.last && it.range.first <= r.last }) continue
                // Only soft aliases are checked for name-like use, and only after the overlap
                // test.
                if (a.soft && !readsAsName(text, r.first, name)) continue
                hits += Hit(r, a, name)
            }
        }
        if (hits.isEmpty()) return listOf(HeadlineSegment.Text(text))
        // Hits were gathered per alias, so they are reordered by position before walking the text.
        hits.sortBy { it.range.first }

        val segments = ArrayList<HeadlineSegment>()
        var cursor = 0
        for (h in hits) {
            if (h.range.first > cursor) segments += HeadlineSegment.Text(text.substring(cursor, h.range.first))
            val person = h.alias.takeIf { it.isPerson }?.let { index.people[it.id] }
            val company = h.alias.takeIf { !it.isPerson }?.let { index.companies[it.id] }
            when {
                person != null -> segments += HeadlineSegment.Person(person, h.text)
                company != null -> segments += HeadlineSegment.Company(company, h.text)
            }
            // Ranges are inclusive, so the next text starts one past the last index.
            cursor = h.range.last + 1
        }
        if (cursor < text.length) segments += HeadlineSegment.Text(text.substring(cursor))
        return segments
    }
}
