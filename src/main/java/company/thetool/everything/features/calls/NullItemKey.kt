/*
 * Key function that gives null for any item passed in.
 */
package company.thetool.everything.features.calls

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
