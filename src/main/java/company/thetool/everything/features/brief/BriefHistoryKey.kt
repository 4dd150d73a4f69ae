/*
 * Produces the item key for index i by calling key with i and list[i].
 */
package company.thetool.everything.features.brief

import kotlin.jvm.internal.Lambda

class BriefHistoryKey(key: (Int, Any?) -> Any, list: List<*>) : Lambda<Any>(1), (Int) -> Any {
    private val key: (Int, Any?) -> Any = key
    private val list: List<*> = list

    override fun invoke(i: Int): Any {
        return this.key.invoke(i, this.list[i])
    }
}
