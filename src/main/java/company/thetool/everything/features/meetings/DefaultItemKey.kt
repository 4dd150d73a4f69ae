/*
 * An item key function that ignores its argument and always returns null.
 */
package company.thetool.everything.features.meetings

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
