/*
 * Sorts activity items newest first by passing b before a to compareValues on date.
 */
package company.thetool.everything.features.records

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ActivityByDateDescending : Comparator<ActivityItem> {
    override fun compare(a: ActivityItem, b: ActivityItem): Int = compareValues(b.date, a.date)
}
