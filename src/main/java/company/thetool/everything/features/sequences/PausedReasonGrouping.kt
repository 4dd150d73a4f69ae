package company.thetool.everything.features.sequences

import kotlin.collections.Grouping

/** Groups enrollments by paused reason; a missing or empty reason counts as "Step failed". */
internal class PausedReasonGrouping(
    private val source: Iterable<SeqEnrollment>,
) : Grouping<SeqEnrollment, String> {
    override fun sourceIterator(): Iterator<SeqEnrollment> = source.iterator()
    /**
     * Null and empty reasons fall into one "Step failed" group.
     */
    override fun keyOf(element: SeqEnrollment): String =
        element.pausedReason?.takeIf { it.isNotEmpty() } ?: "Step failed"
}
