/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package company.thetool.everything.features.deals

class DealsBoardContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
