package company.thetool.everything.features.messaging

/** Content type for a list index; every item has the null content type. */
class IndexedContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The item is still read, so an out-of-range index throws before null is returned.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
