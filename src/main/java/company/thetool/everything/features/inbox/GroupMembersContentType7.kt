/*
 * Turns an item index into a content type by looking up the member in items and passing it to
 * contentType.
 */
package company.thetool.everything.features.inbox

import kotlin.jvm.internal.Lambda

class GroupMembersContentType7(
    private val contentType: (GroupMember) -> Any?,
    private val items: List<GroupMember>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
