/*
 * Turns a per-item content-type function into an index lookup over a fixed list of JSON rows.
 */
package company.thetool.everything.features.social

import kotlinx.serialization.json.JsonObject

/** Content-type lambda for the Sequences LazyColumn. */
internal class ItemContentTypeAt(
  private val contentType: (JsonObject) -> Any?,
  private val items: List<JsonObject>,
) : (Int) -> Any? {
  /**
   * An index outside the items list throws.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
