/*
 * Orders J records most recently updated first. A null updated_at becomes Instant.EPOCH, so
 * undated records sort after any later one.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import java.time.Instant
import kotlin.comparisons.compareValues

/**
 * Comparator for sorting J objects by updated_at in descending order.
 */
class UpdatedAtDescendingComparator : Comparator<J> {
    override fun compare(
        a: J,
        b: J,
    ): Int {
        val aUpdatedAt = a.get("updated_at").date ?: Instant.EPOCH
        val bUpdatedAt = b.get("updated_at").date ?: Instant.EPOCH
        // Swapping the arguments gives descending order, so a later instant returns negative and
        // sorts earlier.
        return compareValues(bUpdatedAt, aUpdatedAt)
    }
}
