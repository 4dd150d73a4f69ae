/*
 * A key function that returns null for any item it is given.
 */
package company.thetool.everything.features.meetings

internal object ItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
