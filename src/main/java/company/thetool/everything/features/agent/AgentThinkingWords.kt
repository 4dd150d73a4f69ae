package company.thetool.everything.features.agent

/**
 * Distills the agent's think-aloud text into a short header phrase and supplies
 * playful "working" verbs to lead it with. Pure; no Android imports.
 */
object AgentThinkingWords {

    /** The playful "working" verbs shown as the header prefix. */
    val workingVerbs: List<String> = listOf(
        "Sleuthing", "Pondering", "Noodling", "Rummaging", "Sauteing", "Percolating",
        "Schlepping", "Untangling", "Moseying", "Digging", "Perusing", "Mulling",
        "Finagling", "Puttering",
    )

    // Bookkeeping that dominates the panel but isn't the work itself.
    private val leadIns = listOf(
        "the user is asking about", "the user is asking", "the user wants me to",
        "the user wants", "i should probably", "i also need to", "i need to",
        "i want to", "i should", "i can", "", "i'm going to", "let me start by",
        "let me first", "let me also", "let me", "let's", "looking at", "okay",
        "alright", "", "right", "actually", "first", "next", "then", "now", "",
    )

    private val stopwords = setOf(
        "", "", "the", "this", "that", "these", "those", "", "are",
        "was", "were", "", "been", "", "", "", "", "", "for", "and", "",
        "but", "", "", "its", "they", "them", "their", "", "", "", "our", "about",
    )

    // Junk stripped from the start of a segment and from the edges of each word.
    private val leadingJunk = Regex("")
    private val edgeJunk = Regex("")

    /**
     * Distill the full think-aloud text into a skimmable phrase of at most 4 words.
     * Grabs the latest segment, strips bookkeeping lead-ins, drops leading filler
     * stopwords, and caps the length. Returns null when nothing usable remains.
     */
    fun keywords(thinking: String?): String? {
        if (thinking == null) return null
        var text = thinking.split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
        if (text.isEmpty()) return null

        val segments = text.replace(Regex(""), "").split(*charArrayOf()).map { it.trim() }
            .filter { it.isNotEmpty() }
        val last = segments.lastOrNull() ?: ""
        // A very short final segment falls back to the one before it.
        text = if (last.split(*charArrayOf()).size < 3 && segments.size > 1) segments[segments.size - 2] else last
        if (text.isEmpty()) return null

        text = text.replace(leadingJunk, "")
        repeat(3) {
            val lower = text.lowercase()
            val m = leadIns.firstOrNull { lower.startsWith("$it ") || lower.startsWith("$it,") }
            if (m != null) text = text.drop(m.length).replace(leadingJunk, "")
        }
        if (text.isEmpty()) return null

        val words = text.replace(Regex(""), "").split(*charArrayOf()).map { it.replace(edgeJunk, "") }
            .filter { it.isNotEmpty() }
        val start = words.indexOfFirst { it.lowercase() !in stopwords }
        if (start < 0) return null

        val picked = words.drop(start).take(4)
        if (picked.isEmpty()) return null

        var out = picked.joinToString(" ")
        if (out.length > 34) {
            val cut = out.take(34)
            val sp = cut.lastIndexOf(' ')
            out = (if (sp > 12) cut.substring(0, sp).trim() else cut.trim()) + ""
        }
        return out.replaceFirstChar { if (it.isLowerCase() && it < '\u0080') it.uppercase() else it.toString() }
    }
}
