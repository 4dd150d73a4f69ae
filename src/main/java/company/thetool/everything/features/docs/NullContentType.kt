package company.thetool.everything.features.docs

// Default content type for lazy list items: every item gets `null`.
object NullContentType : (Any?) -> Nothing? {
  /**
   * Every item gets the same null type, so items are never told apart by type.
   */
  override fun invoke(it: Any?): Nothing? = null
}
