package company.thetool.everything.features.inbox

/**
 * Out-of-range indexes throw, matching ItemKeyLambda; every valid index yields null.
 */
class ItemContentTypeLambda(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // No content type; the lookup still checks the index.
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
