/*
 * Gives the content type for a task index by passing items[index] to contentType.
 */
package company.thetool.everything.features.calls

internal class BlitzTaskTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<BlitzTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index]).let { parts -> parts }
}
