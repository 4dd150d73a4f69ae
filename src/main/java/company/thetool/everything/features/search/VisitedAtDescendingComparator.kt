/*
 * Orders recents entries by visitedAt, newest first, because the arguments to compareValues are
 * swapped; null visitedAt values sort last.
 */
package company.thetool.everything.features.search

internal class VisitedAtDescendingComparator : Comparator<SearchRecents.Entry> {
    override fun compare(
        first: SearchRecents.Entry,
        second: SearchRecents.Entry,
    ): Int = compareValues(second.visitedAt, first.visitedAt)
}
