package company.thetool.everything.features.inbox

internal class MoveToFolderKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or get throws.
     */
    override fun invoke(index: Int): Any {
        val item = items.get(index)
        return key(item)
    }
}
