/*
 * Renders the assignee summary inside a caller's row: it looks up the assigned member by id, then
 * shows their avatar and a one-line label. It reads the shared `assignee` state, so the row
 * recomposes whenever that state changes. The member must be invoked with a `RowScope` receiver.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Tight assignee row. */
@Suppress("FunctionNaming")
internal class TaskCreateSheetAssigneeContent(
    private val members: List<TaskMember>,
    private val currentUserId: String?,
    private val assignee: MutableState<String?>,
) {
    @Composable fun RowScope.invoke() {
        // Takes the first member whose userId equals the assignee id. A null or unknown id yields
        // null, so the avatar gets no name or image.
        val member = members.firstOrNull { it.userId == assignee.value }
        Avatar(
            name = member?.name,
            imageUrl = member?.profile?.avatarUrl,
            size = 22.dp,
        )
        // The null check keeps "Me" from showing when both ids are null. For example, assignee
        // "u1" with current user "u1" gives "Me", and assignee "u2" with member Ana gives "Ana".
        val assigneeLabel =
            if (assignee.value != null && assignee.value == currentUserId) {
                "Me"
            } else {
                // An id with no matching member falls back to "Select…", the same as no assignee.
                member?.name ?: "Select…"
            }
        Text(
            text = assigneeLabel,
            maxLines = 1,
            style = Type.sans(16.sp, color = Palette.ink),
        )
    }
}
