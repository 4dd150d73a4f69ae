/*
 * Adapts a per-item content-type function so it can be called with a list index.
 */
package company.thetool.everything.features.growth

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: kotlin.collections.List<Any>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
