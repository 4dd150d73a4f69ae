package company.thetool.everything.features.docs

/**
 * Per-row key for [DocMovePicker]'s list: maps a row index to the key
 * of the item at that index.
 */
private class DocMovePickerKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<DocListing>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
