/*
 * Content-type function that answers null for every item.
 */
package company.thetool.everything.features.sequences

internal object SeqItemsDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
