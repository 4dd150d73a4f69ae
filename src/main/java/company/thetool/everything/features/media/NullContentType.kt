/*
 * Maps any input, null included, to null, as one shared function object.
 */
package company.thetool.everything.features.media

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
