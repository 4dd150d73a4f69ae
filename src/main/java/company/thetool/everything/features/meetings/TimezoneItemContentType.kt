/*
 * Turns a per-zone content-type function into an index lookup over items.
 */
package company.thetool.everything.features.meetings

class TimezoneItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
