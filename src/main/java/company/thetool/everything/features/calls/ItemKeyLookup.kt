/*
 * Maps a list index to the key its item yields.
 */
package company.thetool.everything.features.calls

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
