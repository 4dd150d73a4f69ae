/*
 * Keys each list position by passing its index and element to the supplied function.
 */
package company.thetool.everything.features.inbox

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any = key(it, items[it])
}
