/*
 * Turns a list index into a key by passing items[index] to key.
 */
package company.thetool.everything.features.contracts

internal class ItemKeyLookup(private val key: (Any?) -> Any,
                            private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
