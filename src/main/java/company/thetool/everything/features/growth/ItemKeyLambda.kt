/*
 * Turns a per-item key function into an index-based one that returns key(items[index]).
 */
package company.thetool.everything.features.growth

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: kotlin.collections.List<Any>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
