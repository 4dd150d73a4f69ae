package company.thetool.everything.features.docs

// Maps an item index to the content type of the item at that position.
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  /**
   * idx must be a valid index into items, or the lookup throws.
   */
  override fun invoke(idx: Int): Any? = contentType(items[idx])
}
