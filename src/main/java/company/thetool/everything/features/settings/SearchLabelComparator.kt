/*
 * Wraps another comparator so that items it finds equal fall into a case-insensitive label order.
 */
package company.thetool.everything.features.settings

import kotlin.comparisons.compareValues

/** Breaks ties of [comparator] by the lowercased label of each pair's [SettingsSearchEntry]. */
class SearchLabelComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {

    override fun compare(
        o1: T,
        o2: T
    ): Int {
        var diff = comparator.compare(o1, o2)
        if (diff == 0) {
            // Only ties reach these casts, so each tied item must be a Pair whose first is a
            // SettingsSearchEntry, or a ClassCastException is thrown.
            val entry1 = (o1 as Pair<*, *>).first as SettingsSearchEntry
            val entry2 = (o2 as Pair<*, *>).first as SettingsSearchEntry
            diff = compareValues(entry1.label.lowercase(), entry2.label.lowercase())
        }
        return diff
    }
}
