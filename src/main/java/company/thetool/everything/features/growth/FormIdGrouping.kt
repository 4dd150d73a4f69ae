/*
 * Groups SJ records by their form_id string, so Kotlin's Grouping operations such as eachCount can
 * count the records for each form.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import kotlin.collections.Grouping

class FormIdGrouping(private val source: Iterable<SJ>) : Grouping<SJ, String> {
    override fun sourceIterator(): Iterator<SJ> = source.iterator()
    override fun keyOf(element: SJ): String = element["form_id"].str
}
