package company.thetool.everything.features.calls

/** A resolved server-side call-history filter, normalised to a plain id set. */
data class CallHistoryMatch(val ids: Set<String>, val exclude: Boolean) {
    /**
     * When exclude is set, ids lists the non-matches, so membership is inverted. A null id never
     * matches.
     */
    fun has(id: String?): Boolean = id != null && (id in ids) != exclude
}
