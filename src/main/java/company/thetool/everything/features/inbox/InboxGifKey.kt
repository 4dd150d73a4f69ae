package company.thetool.everything.features.inbox

/**
 * Content-type callback for the GIF grid; every index maps to null.
 */
internal class InboxGifKey(private val items: List<GiphyResult>) : Function1<Int, Any?> {
    // All GIF cells share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, though the value is unused.
        items[index]
        return null
    }
}
