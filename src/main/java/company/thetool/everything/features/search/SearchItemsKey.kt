/*
 * Turns a list index into the key given for the item there.
 */
package company.thetool.everything.features.search

internal class SearchItemsKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
	override fun invoke(i: Int): Any = key(items[i])
}
