package company.thetool.everything.features.docs

/** Default content type for [DocMovePicker]'s rows: none. */
internal object DocMovePickerNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every row gets null.
     */
    override fun invoke(it: Any?): Any? = null
}
