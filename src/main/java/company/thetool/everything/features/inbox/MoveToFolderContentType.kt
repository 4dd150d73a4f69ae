package company.thetool.everything.features.inbox

internal class MoveToFolderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or get throws.
     */
    override fun invoke(index: Int): Any? {
        val item = items.get(index)
        return contentType(item)
    }
}
