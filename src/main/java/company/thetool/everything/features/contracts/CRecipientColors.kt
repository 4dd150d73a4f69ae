package company.thetool.everything.features.contracts

/** Stable per-recipient colors, indexed by position. */
object CRecipientColors {
    val all = listOf("#3B82F6", "#11A389", "#D7782C", "#C62F4C", "#8B5CF6", "#EC4899", "#06B6D4", "#E5A853")

    /** Wraps around the palette, also for negative indexes. */
    fun at(i: Int): String {
        val n = all.size
        // Kotlin % keeps the sign, so at(-1) gives ((-1 % 8) + 8) % 8 = 7.
        return all[((i % n) + n) % n]
    }
}
