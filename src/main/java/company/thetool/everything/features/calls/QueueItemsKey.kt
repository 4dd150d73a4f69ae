package company.thetool.everything.features.calls

/**
 * Builds each queue row's key by passing its index and element to key.
 */
internal class QueueItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
