/*
 * Key function that ignores its item and always returns null.
 */
package company.thetool.everything.features.growth

object NullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
