/*
 * A content-type function that returns null for every item it gets.
 */
package company.thetool.everything.features.agent

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
