/*
 * Shows the current inbox task type as a pill with its label and icon, and opens a type picker
 * when tapped. The type and the open flag are caller-owned MutableState: tapping sets the flag,
 * dismissing clears it, and selecting replaces the type with the option's id.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.ItemPill
import company.thetool.everything.ui.kit.PickerOption
import kotlin.collections.setOf

internal class InboxTaskSheetTypeContent(
    private val type: MutableState<String>,
    private val typeOpen: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        Box(contentAlignment = Alignment.TopStart) {
            // Label and icon are both looked up from the type string, so they follow whatever the
            // picker last wrote.
            ItemPill(
                label = InboxTaskTypes.label(type.value), icon = InboxTaskTypes.icon(type.value),
                onClick = { typeOpen.value = true },
            )
            GlassPicker(
                open = typeOpen.value, onDismiss = { typeOpen.value = false },
                // One option per known task type, as (id, label) pairs.
                options = InboxTaskTypes.order.map {
                    PickerOption(id = it.first, label = it.second, icon = InboxTaskTypes.icon(it.first))
                },
                selected = setOf(type.value), title = "type",
                onSelect = { type.value = it.id },
            )
        }
    }
}
