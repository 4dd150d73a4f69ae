/*
 * Shows the current assignee as a pill that opens a person picker. All state lives in caller-owned
 * MutableState holders: tapping the pill sets the open flag, dismissing clears it, and picking
 * writes the chosen option's id into the assignee.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import company.thetool.everything.ui.kit.EntityPill
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.PickerOption
import kotlin.collections.setOfNotNull

internal class InboxTaskSheetAssigneeContent(
    private val members: MutableState<List<PickerOption>>,
    private val assignee: MutableState<String?>,
    private val assigneeOpen: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        Box(contentAlignment = Alignment.TopStart) {
            // Falls back to "Me" when the assignee is null or matches no member id, e.g. assignee
            // "u7" with no member "u7".
            val assigneeName = members.value.firstOrNull { it.id == assignee.value }?.label ?: "Me"
            EntityPill(
                name = assigneeName,
                imageUrl = members.value.firstOrNull { it.id == assignee.value }?.avatarUrl,
                onClick = { assigneeOpen.value = true },
            )
            // setOfNotNull leaves the selection empty while no assignee is set.
            GlassPicker(
                open = assigneeOpen.value, onDismiss = { assigneeOpen.value = false },
                options = members.value, selected = setOfNotNull(assignee.value), title = "person",
                showAvatars = true,
                onSelect = { assignee.value = it.id },
            )
        }
    }
}
