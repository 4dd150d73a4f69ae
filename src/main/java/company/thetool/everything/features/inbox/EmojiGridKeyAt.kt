/*
 * Maps a grid index to a key by applying key to the entry at that index.
 */
package company.thetool.everything.features.inbox

private class EmojiGridKeyAt(
    private val key: (EmojiCatalog.Entry) -> Any?,
    private val items: List<EmojiCatalog.Entry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
