package company.thetool.everything.features.sequences

/**
 * Comparator that sorts [SeqStep] values by their `position` field in ascending
 * order. Steps with lower positions appear first in the list.
 */
class SeqStepPositionComparator : Comparator<SeqStep> {
    /**
     * compareTo, not subtraction, so extreme positions cannot overflow; equal positions return
     * zero.
     */
    override fun compare(a: SeqStep, b: SeqStep): Int = a.position.compareTo(b.position)
}
