package company.thetool.everything.features.inbox

import java.util.Comparator
import kotlin.comparisons.compareValues

// `sortedBy { it.sentAt ?: "" }`: ascending by send time, missing values first.
internal class SentAtComparator<T : InboxMessage> : Comparator<T> {
    /**
     * Values are compared as text. A null ties with an empty sentAt and precedes any non-empty
     * value.
     */
    override fun compare(a: T, b: T) = compareValues(a.sentAt ?: "", b.sentAt ?: "")
}
