package company.thetool.everything.features.inbox

internal class MoveToFolderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or get throws.
     */
    override fun invoke(p1: Int): Any? {
        val item = items.get(p1)
        return contentType(item)
    }
}
