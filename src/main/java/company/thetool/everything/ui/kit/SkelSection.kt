package company.thetool.everything.ui.kit

/**
 * The interior layout a section skeleton renders between its header and the next section header,
 * i.e. what the real section's rows/copy look like.
 *
 * `Rows(lead)` covers plain row lists; the other variants are for sections whose real body isn't a
 * plain row list.
 */
sealed interface SkelSection {
    /** Standard list/settings rows, each preceded by [lead]. */
    data class Rows(val lead: SkelLead) : SkelSection
    /** Small pill-shaped horizontal chips. */
    data object Chips : SkelSection
    /** Stacked "label + value" rows. */
    data object Properties : SkelSection
    /** Two short fields side-by-side. */
    data object Fields : SkelSection
    /** A short wrapping sentence. */
    data object Paragraph : SkelSection
    /** A small checked-list with accent dots, not rows. */
    data object Bullets : SkelSection
}
