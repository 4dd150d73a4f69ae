package company.thetool.everything.features.records

/**
 * Ranks a contact title into an org level — CEO (`0`) at the top down to non-managers (`6`) at
 * the bottom. Lower is higher.
 */
object RecordOrgLevels {
    /**
     * The first match wins, so "Senior Vice President" ranks 2, not 5. Entries must stay ordered
     * from highest to lowest.
     */
    private val levels: List<Pair<String, Int>> = listOf(
        """\b(ceo|chief executive|founder|co-?founder|(?<!vice\s)president|owner|managing director)\b""" to 0,
        """\b(cto|cfo|coo|cmo|cro|chro|cio|cpo|clo|cso|chief\s+\w+\s+officer)\b""" to 1,
        """\b(svp|evp|vp|vice\s+president)\b""" to 2,
        """\b(director|head of)\b""" to 3,
        """\b(manager|lead|supervisor|team\s+lead|principal)\b""" to 4,
        """\bsenior\b""" to 5,
    )

    /** The `0...6` org level of `title` (`6` when unknown). */
    fun level(title: String?): Int {
        if (title == null) return 6
        for ((pattern, level) in levels) {
            // Word boundaries stop "cto" matching inside "director".
            if (Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(title)) return level
        }
        return 6
    }
}
