package company.thetool.everything.features.inbox

import company.thetool.everything.data.double_
import java.util.Comparator
import kotlinx.serialization.json.JsonObject
import kotlin.comparisons.compareValues

// `sortedBy { double_(it, "postedAt") ?: 0.0 }`: ascending by post time, missing values first.
internal class LinkedInCommentComparator<T : JsonObject> : Comparator<T> {
    /**
     * A missing postedAt counts as 0.0. It ties with a real 0.0, and negative times sort before
     * it.
     */
    override fun compare(a: T, b: T) = compareValues(double_(a, "postedAt") ?: 0.0, double_(b, "postedAt") ?: 0.0)
}
