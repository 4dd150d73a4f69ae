package company.thetool.everything.features.growth

internal class JobPersonKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the key of the item at index, which must be a valid index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
