/*
 * Content-type function that returns null for every item it is given.
 */
package company.thetool.everything.features.contracts

internal object ItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
