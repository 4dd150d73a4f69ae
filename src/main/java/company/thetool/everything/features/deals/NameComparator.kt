package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by [DealRecord.name], case-insensitively — ascending. */
internal class NameComparator : Comparator<DealRecord> {
    /**
     * lowercase() is locale-independent, so the order doesn't vary with device language.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
