package company.thetool.everything.features.inbox

/**
 * Lazy-list content type: every row has none (`null`). The item is still read, so an index out of
 * range fails here as well.
 */
internal class ConversationContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null for every row, so any row's composition can be reused for any other.
        return null
    }
}
