package company.thetool.everything.features.contracts

import kotlin.jvm.internal.Lambda

/**
 * Content type function that returns null for every item, whatever is passed in.
 */
object TemplateItemNullContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
