package company.thetool.everything.features.growth

/** Default `{ null }` content type of a lazy list item. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
