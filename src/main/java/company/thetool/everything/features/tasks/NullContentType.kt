package company.thetool.everything.features.tasks

/** Default content type for lazy list items: always none. */
object NullContentType : (Any?) -> Any? {
    /**
     * A null result gives every item the same content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
