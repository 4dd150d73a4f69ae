/*
 * Renders the assignee field's one-line label from the shared assignee state, falling back to
 * TaskStrings.ASSIGNEE_UNASSIGNED when memberLabel returns null, with "Me" passed for the current
 * user.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class MemberSubjectContent(
    private val members: List<TaskMember>,
    private val currentUserId: String?,
    private val assignee: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    /**
     * Reading assignee.value here means a new selection in the picker recomposes this text.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        // The picker field shows the assignee by name rather than by uid.
        val label = memberLabel(
            uid = assignee.value,
            members = members,
            currentUserId = currentUserId,
            meLabel = "Me",
        ) ?: TaskStrings.ASSIGNEE_UNASSIGNED
        // One ellipsized line keeps a long name from growing the field.
        Text(
            text = label,
            style = Type.sans(16.sp, color = Palette.ink),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
