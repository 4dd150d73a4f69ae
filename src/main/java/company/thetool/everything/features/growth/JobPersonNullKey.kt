package company.thetool.everything.features.growth

/**
 * Ignores its argument and returns null for every item.
 */
internal object JobPersonNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
