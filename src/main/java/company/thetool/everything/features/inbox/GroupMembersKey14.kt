/*
 * Maps a list index to its GroupMember and returns the key that key computes for it.
 */
package company.thetool.everything.features.inbox

import kotlin.jvm.internal.Lambda

class GroupMembersKey14(
    private val key: (GroupMember) -> Any,
    private val items: List<GroupMember>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
