package company.thetool.everything.features.insights

// Maps an item index to the key of the item at that position.
class TabStripItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items; each key must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
