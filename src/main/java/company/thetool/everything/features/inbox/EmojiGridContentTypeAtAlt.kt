/*
 * Adapts the entry-based contentType into a function of a grid index, applying it to items at that
 * index.
 */
package company.thetool.everything.features.inbox

private class EmojiGridContentTypeAtAlt(
    private val contentType: (EmojiCatalog.Entry) -> Any?,
    private val items: List<EmojiCatalog.Entry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
