/*
 * Adapts a per-item content-type function into a lookup by index over a fixed item list.
 */
package company.thetool.everything.features.tasks

internal class TasksBoardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
