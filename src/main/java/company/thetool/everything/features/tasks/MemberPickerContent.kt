/*
 * Builds the assignee chooser as one composable value: a field labelled by MemberSubjectContent
 * and a searchable picker of memberOptions, both reading the same caller-owned state. Tapping the
 * field sets assigneeOpen, dismissing clears it, and choosing an option writes its id into
 * assignee, which recomposes the label.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import company.thetool.everything.features.records.RecordPickerField
import company.thetool.everything.ui.kit.GlassPicker

/**
 * The assignee [RecordPickerField] + its [GlassPicker] as one unit. Takes the state
 * it needs (open flag, members, selected uid) explicitly.
 */
internal class MemberPickerContent(
    private val members: List<TaskMember>,
    private val currentUserId: String?,
    private val assigneeOpen: MutableState<Boolean>,
    private val assignee: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both children share one top-start Box, so the picker is laid out from the field's
        // top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            RecordPickerField(
                onClick = { assigneeOpen.value = true },
                label = MemberSubjectContent(members, currentUserId, assignee),
            )
            // The picker reads assigneeOpen.value on each composition, so it is shown only while
            // that flag is true.
            GlassPicker(
                open = assigneeOpen.value,
                onDismiss = { assigneeOpen.value = false },
                options = memberOptions(
                    members = members,
                    currentUserId = currentUserId,
                    meLabel = "Me",
                ),
                selectedIds = setOf(assignee.value ?: ""),
                title = "member",
                searchable = true,
                onSelect = { assignee.value = it.id },
            )
        }
    }
}
