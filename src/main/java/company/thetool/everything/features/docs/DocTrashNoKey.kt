/*
 * Accepts any value and always returns null.
 */
package company.thetool.everything.features.docs

private object DocTrashNoKey : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
