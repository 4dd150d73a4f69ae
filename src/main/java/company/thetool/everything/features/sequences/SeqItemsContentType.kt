/*
 * Turns a per-item content-type function into a lookup by position over a fixed list.
 */
package company.thetool.everything.features.sequences

internal class SeqItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        // A position outside the list throws from the list access.
        return contentType(items[position])
    }
}
