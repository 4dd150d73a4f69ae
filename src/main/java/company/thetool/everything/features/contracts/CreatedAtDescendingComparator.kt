/*
 * Orders J records newest first by created_at. A null date becomes Instant.EPOCH, so undated
 * records sort after any later timestamp.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import java.time.Instant
import kotlin.comparisons.compareValues

/**
 * Comparator for sorting J objects by created_at in descending order.
 */
class CreatedAtDescendingComparator : Comparator<J> {
    override fun compare(
        a: J,
        b: J,
    ): Int {
        val aCreatedAt = a.get("created_at").date ?: Instant.EPOCH
        val bCreatedAt = b.get("created_at").date ?: Instant.EPOCH
        // Passing b before a reverses the natural ascending order.
        return compareValues(bCreatedAt, aCreatedAt)
    }
}
