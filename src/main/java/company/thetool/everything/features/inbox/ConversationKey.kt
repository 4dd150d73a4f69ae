package company.thetool.everything.features.inbox

/**
 * Lazy-list key: passes an item index and the item at that index to [key].
 */
internal class ConversationKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws here. Compose requires the returned keys to be unique within
     * the list.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
