/*
 * Orders payment records newest first by recordPaymentsCardDate, because right is compared before
 * left.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

class RecordPaymentsDateComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(recordPaymentsCardDate(right as JsonObject), recordPaymentsCardDate(left as JsonObject))
    }
}
