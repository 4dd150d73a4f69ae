package company.thetool.everything.features.social

/** Default `null` content-type lambda for the Sequences LazyColumn. */
internal object NullItemKey : (Any?) -> Any? {
  /**
   * Returns null for every item, so all items share a single content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
