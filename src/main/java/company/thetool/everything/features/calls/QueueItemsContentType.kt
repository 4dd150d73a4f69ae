package company.thetool.everything.features.calls

/**
 * Gives every queue row a null content type; indexing still throws when out of range.
 */
internal class QueueItemsContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
