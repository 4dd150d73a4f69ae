/*
 * A one-argument function that ignores its input and always returns null.
 */
package company.thetool.everything.features.contracts

internal object ReceivedSectionItems : Function1<Any?, Void?> {
    override fun invoke(`it`: Any?): Void? {
        return null;
    }
}
