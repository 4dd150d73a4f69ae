/*
 * Turns a per-item key function into an index-based lookup over the given items.
 */
package company.thetool.everything.features.deals

class DealsBoardItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
