/*
 * Content-type function that returns null for every item, whatever its value.
 */
package company.thetool.everything.features.meetings

object TimezoneItemNoContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
