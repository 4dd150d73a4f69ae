/*
 * Turns an index into the key of the item at that index.
 */
package company.thetool.everything.features.agent

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
