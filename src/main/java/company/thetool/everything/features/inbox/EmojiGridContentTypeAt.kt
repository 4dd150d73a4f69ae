/*
 * Turns an entry-based content-type function into an index-based one by reading the entry at each
 * index of items.
 */
package company.thetool.everything.features.inbox

internal class EmojiGridContentTypeAt(
    private val contentType: (EmojiCatalog.Entry) -> Any?,
    private val items: List<EmojiCatalog.Entry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
