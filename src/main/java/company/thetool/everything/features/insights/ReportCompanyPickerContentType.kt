package company.thetool.everything.features.insights

// Supplies the lazy-list content type for each company row in the picker.
internal class ReportCompanyPickerContentType(
    private val contentType: (J) -> Any?,
    private val items: List<J>,
) : (Int) -> Any? {
    /**
     * items must be the list the lazy list counts, or indices misalign.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
