/*
 * Looks up the entry at the given index in items and returns whatever key gives for it.
 */
package company.thetool.everything.features.inbox

private class EmojiGridKeyAtAlt(
    private val key: (EmojiCatalog.Entry) -> Any?,
    private val items: List<EmojiCatalog.Entry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
