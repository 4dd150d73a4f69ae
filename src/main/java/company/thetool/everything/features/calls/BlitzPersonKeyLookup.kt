/*
 * Gives the lazy list key for a person index by applying key to items[index].
 */
package company.thetool.everything.features.calls

internal class BlitzPersonKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<BlitzPerson>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index]).let { parts ->
            parts
        }
}
