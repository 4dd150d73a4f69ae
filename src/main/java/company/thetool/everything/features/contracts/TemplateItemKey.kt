/*
 * Adapts a per-item key function to an index lookup: invoke(i) returns key(items[i]).
 */
package company.thetool.everything.features.contracts

import kotlin.jvm.internal.Lambda

class TemplateItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
