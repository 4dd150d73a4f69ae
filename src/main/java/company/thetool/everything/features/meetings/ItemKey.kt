/*
 * Adapts a per-item key function into one that takes a list index.
 */
package company.thetool.everything.features.meetings

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
