package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.ItemPill
import company.thetool.everything.ui.kit.PickerOption
import kotlin.collections.setOf

/**
 * The caller owns both states, so the chosen type and the open flag persist; this class only reads
 * and writes them.
 */
private class InboxTaskSheetTypeContent(
    private val type: MutableState<String>,
    private val typeOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Box(contentAlignment = Alignment.TopStart) {
            ItemPill(
                text = InboxTaskTypes.label(type.value), leadingIcon = InboxTaskTypes.icon(type.value),
                onClick = { typeOpen.value = true },
            )
            // Choosing an option only sets the type; typeOpen is cleared through onDismiss.
            GlassPicker(
                expanded = typeOpen.value, onDismiss = { typeOpen.value = false },
                // One option per known task type, as (id, label) pairs.
                options = InboxTaskTypes.order.map {
                    PickerOption(id = it.first, label = it.second, icon = InboxTaskTypes.icon(it.first))
                },
                selectedIds = setOf(type.value), title = "type",
                onSelectId = { type.value = it.id },
            )
        }
    }
}
