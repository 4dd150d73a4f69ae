/*
 * Turns a per-item content-type function into the index lookup that lazy lists call; the index
 * must fall within items.
 */
package company.thetool.everything.features.social

internal class SocialFeedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
