/*
 * Returns null for any person item; the argument is ignored.
 */
package company.thetool.everything.features.calls

internal object BlitzPersonNullLookup : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
