package company.thetool.everything.features.contracts

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for every item, whatever is passed in.
 */
object TemplateItemKeyDefault : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
