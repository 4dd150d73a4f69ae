/*
 * Gives the content type for a person index by passing items[index] to contentType.
 */
package company.thetool.everything.features.calls

internal class BlitzPersonTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<BlitzPerson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index]).let { parts -> parts }
}
