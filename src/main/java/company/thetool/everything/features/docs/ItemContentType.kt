/*
 * Adapts a per-block content-type function to the index-based lambda that a lazy list expects,
 * looking each block up in items.
 */
package company.thetool.everything.features.docs

internal class ItemContentType(
    private val contentType: (DocBlock) -> Any?,
    private val items: List<DocBlock>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
