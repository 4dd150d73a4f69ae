/*
 * Adapts a per-item content-type function into one that takes a list index.
 */
package company.thetool.everything.features.meetings

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
