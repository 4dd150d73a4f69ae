package company.thetool.everything.features.social

import kotlinx.serialization.json.JsonObject

/** Item-key lambda for the Sequences LazyColumn. */
internal class ItemKeyAt(
  private val key: (JsonObject) -> Any?,
  private val items: List<JsonObject>,
) : (Int) -> Any? {
  /**
   * items is fixed at construction; i must be below items.size or List.get throws.
   */
  override fun invoke(i: Int): Any? = key(items[i])
}
