package company.thetool.everything.features.insights

// Default content type for the tab strip items: none.
object TabStripItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
