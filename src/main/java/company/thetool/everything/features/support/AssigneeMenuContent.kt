/*
 * Renders a Compose dropdown that reads and writes a shared assignee user id, labelling its
 * trigger with the matching member's display name.
 */
package company.thetool.everything.features.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.GlassMenu

// Assignee picker: "Unassigned" plus one entry per loaded support member.
internal class AssigneeMenuContent(
    private val loadedMembers: MutableState<List<SupportMember>>,
    private val assignee: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The trigger falls back to "Unassigned" whenever no loaded member matches, including when
        // an id is set before the member list has loaded.
        GlassMenu(
            trigger = {
                val current = loadedMembers.value.firstOrNull { it.userId == assignee.value }
                Text(current?.display ?: "Unassigned")
            },
        ) {
            // A null assignee means nobody is assigned.
            item(text = "Unassigned", selected = assignee.value == null, onClick = { assignee.value = null })
            // Clicking a member stores their userId, which checks that row and relabels the
            // trigger.
            for (m in loadedMembers.value)
                personItem(m.display, m.avatarUrl, checked = m.userId == assignee.value) { assignee.value = m.userId }
        }
    }
}
