/*
 * Maps a list index to a content type by passing items[index] to contentType; a null result is
 * returned unchanged.
 */
package company.thetool.everything.features.calls

import kotlinx.serialization.json.JsonObject

internal class BlitzCompanyTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index]).let { parts -> parts }
}
