/*
 * Gives the lazy list key for a task index by applying key to items[index].
 */
package company.thetool.everything.features.calls

internal class BlitzTaskKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<BlitzTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index]).let { parts ->
            parts
        }
}
