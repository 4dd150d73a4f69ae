package company.thetool.everything.features.growth

internal class JobPersonContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at index, which must be a valid index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
