/*
 * Content-type function that ignores its argument and always returns null.
 */
package company.thetool.everything.features.growth

object NullContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
