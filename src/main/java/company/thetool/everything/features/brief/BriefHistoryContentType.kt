/*
 * Maps each index to a null content type after reading that element of `$versions`.
 */
package company.thetool.everything.features.brief

import kotlin.jvm.internal.Lambda

class BriefHistoryContentType(list: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    private val `$versions`: List<*> = list

    override fun invoke(i: Int): Any? {
        this.`$versions`[i]
        return null
    }
}
