/*
 * A key function that ignores its item and always returns null.
 */
package company.thetool.everything.features.docs

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
