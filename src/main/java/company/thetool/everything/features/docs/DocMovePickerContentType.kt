package company.thetool.everything.features.docs

/**
 * Per-row content type for [DocMovePicker]: maps a row index to the
 * content type of the item at that index.
 */
internal class DocMovePickerContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<DocListing>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; the lambda gets the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
