package company.thetool.everything.features.insights

// Supplies the lazy-list key for each company row in the picker.
internal class ReportCompanyPickerKey(private val key: (J) -> Any, private val items: List<J>) :
    (Int) -> Any
{
    /**
     * index must be valid for items, the same list the lazy list counts.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
