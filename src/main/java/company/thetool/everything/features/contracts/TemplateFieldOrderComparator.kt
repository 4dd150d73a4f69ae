/*
 * Orders items ascending by their TField order. Each argument is cast to TField.
 */
package company.thetool.everything.features.contracts

import kotlin.Comparator
import kotlin.comparisons.compareValues

class TemplateFieldOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TField).order, (b as TField).order)
    }
}
