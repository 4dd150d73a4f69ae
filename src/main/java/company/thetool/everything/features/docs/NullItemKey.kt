/*
 * A key function that returns null for every item and so gives no explicit key.
 */
package company.thetool.everything.features.docs

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
