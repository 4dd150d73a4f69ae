/*
 * Turns a per-block key function into an index lookup over items, so lazy-list keys follow the
 * blocks.
 */
package company.thetool.everything.features.docs

internal class ItemKey(
    private val key: (DocBlock) -> Any,
    private val items: List<DocBlock>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
