/*
 * A content-type function that returns null for every item, whatever its value.
 */
package company.thetool.everything.features.contracts

object TagItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
