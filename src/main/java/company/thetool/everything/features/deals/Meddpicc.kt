package company.thetool.everything.features.deals

/**
 * The MEDDPICC sections, in order.
 */
object Meddpicc {
    /**
     * The key identifies a section; letters repeat (D and C each appear twice), so a letter is not
     * unique.
     */
    data class Section(val key: String, val letter: String, val label: String, val hint: String)

    /**
     * List order is the display order; keys here must match the keys in relational.
     */
    val sections = listOf(
        Section("metrics", "M", "Metrics", "Quantifiable impact for the buyer"),
        Section("economic_buyer", "E", "Economic buyer", "Who signs the check"),
        Section("decision_criteria", "D", "Decision criteria", "How they\u2019ll evaluate"),
        Section("decision_process", "D", "Decision process", "Steps to a yes"),
        Section("paper_process", "P", "Paper process", "Procurement, legal, security"),
        Section("identify_pain", "I", "Identify pain", "What hurts today"),
        Section("champion", "C", "Champion", "Internal advocate"),
        Section("competition", "C", "Competition", "Who else is in the deal"),
    )

    /**
     * Sections whose value records a relationship ("a person/company") rather
     * than free text. Each entry is section-key -> (type, flag); sections not
     * listed here stay plain text.
     */
    val relational: Map<String, Pair<String, Boolean>> = mapOf(
        "economic_buyer" to ("contact" to false),
        "champion" to ("contact" to true),
        "competition" to ("company" to true),
    )
}
