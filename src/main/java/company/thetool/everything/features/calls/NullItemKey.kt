package company.thetool.everything.features.calls

/**
 * Key function that always returns null, whatever item it receives.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
