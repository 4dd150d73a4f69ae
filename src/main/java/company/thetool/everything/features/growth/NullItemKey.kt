/*
 * Key function that returns null for every item it is given.
 */
package company.thetool.everything.features.growth

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
