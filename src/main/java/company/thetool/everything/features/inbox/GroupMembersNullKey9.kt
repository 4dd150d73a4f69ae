/*
 * A singleton function object that ignores its argument and returns null.
 */
package company.thetool.everything.features.inbox

import kotlin.jvm.internal.Lambda

object GroupMembersNullKey9 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
