/*
 * Turns an item key function into an index-based one by applying it to items[index]; an
 * out-of-range index throws.
 */
package company.thetool.everything.features.calls

import kotlinx.serialization.json.JsonObject

internal class BlitzCompanyKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index]).let { parts ->
            parts
        }
}
