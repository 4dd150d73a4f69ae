package company.thetool.everything.features.records

import java.util.Locale

/**
 * Display labels for a record's free-text `source` value.
 *
 * A source that is not listed here is still valid; it is shown with underscores turned into
 * spaces and each word capitalized.
 */
object RecordSources {
    /**
     * Keys match exactly and case-sensitively; anything else is formatted, so "cold_call" becomes
     * "Cold Call" and "Referral" passes through unchanged.
     */
    private val known = mapOf(
        "referral" to "Referral",
        "inbound" to "Inbound",
        "outbound" to "Outbound",
        "event" to "Event",
        "import" to "Import",
    )

    /** The human-facing label for a source. */
    fun label(v: String): String = known[v] ?: v.split('_', ' ').joinToString(" ") { part ->
        part.replaceFirstChar { it.uppercase() }
    }
}
