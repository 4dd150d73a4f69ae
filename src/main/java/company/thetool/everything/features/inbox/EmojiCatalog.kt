package company.thetool.everything.features.inbox

/**
 * Emoji catalog for the inbox pickers.
 *
 * Each entry carries:
 *   - `emoji` — the literal glyph.
 *   - `name`  — readable name; also matched by search.
 *   - `keywords` — synonyms, also matched by search.
 *
 * The raw data lives in [EmojiData]; this file holds the model and the
 * parser/search façade.
 */
internal object EmojiCatalog {

    data class Entry(val emoji: String, val name: String, val keywords: String)
    data class Category(val id: String, val entries: List<Entry>)

    /**
     * Each category's entries are packed as multi-line strings of
     * "emoji|name|keywords" lines. They are parsed into [Entry] objects
     * on first use and cached.
     */
    val categories: List<Category> by lazy {
        /**
         * Each category's blocks are joined into one line list before parsing.
         */
        EmojiData.categories.map { (id, lines) ->
            Category(
                id = id,
                entries = ArrayList<String>().apply { for (block in lines()) addAll(block.split("\n")) }
                    .mapNotNull { line ->
                        val p = line.split("|")
                        // Lines with fewer than two fields, such as blank ones, are dropped;
                        // missing keywords become "".
                        if (p.size < 2) null else Entry(p[0], p[1], p.getOrNull(2) ?: "")
                    },
            )
        }
    }

    /**
     * Substring search across [Entry.name] + [Entry.keywords]. Matches are
     * deduplicated by glyph so the same emoji doesn't appear twice when it
     * is listed in different categories.
     */
    fun search(q: String): List<Entry> {
        // Names are matched with spaces as underscores, e.g. "thumbs up" → "thumbs_up"; keywords
        // keep the spaces.
        val needle = q.lowercase().replace(" ", "_")
        val needleKeywords = q.lowercase()
        val seen = mutableSetOf<String>()
        return categories.flatMap { it.entries }.filter { e ->
            if (e.emoji in seen) return@filter false
            val match = e.name.contains(needle) || e.keywords.lowercase().contains(needleKeywords)
            if (match) seen.add(e.emoji)
            match
        }
    }

    /**
     * Category key for the picker tab strip, with its first letter capitalised.
     */
    fun label(key: String): String =
        key.replaceFirstChar { it.uppercase() }
}
