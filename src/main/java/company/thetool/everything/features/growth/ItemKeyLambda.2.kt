/*
 * Adapts a key selector over SJ items into an index-based key function; an index outside items
 * throws.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

internal class ItemKeyLambda(private val key: (SJ) -> Any?, private val items: List<SJ>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
