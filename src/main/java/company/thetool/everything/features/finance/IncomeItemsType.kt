package company.thetool.everything.features.finance

internal class IncomeItemsType(private val items: List<Any>) : (Int) -> Any? {

    // All rows share one content type, so none is given.
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index, even though null is returned.
        items[index]
        return null
    }
}
