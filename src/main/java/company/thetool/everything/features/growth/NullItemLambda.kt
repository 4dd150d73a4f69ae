package company.thetool.everything.features.growth

import kotlin.jvm.internal.Lambda

/**
 * Content-type function that returns null for every item it receives.
 */
object NullItemLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
