/*
 * Shows the current task type as a tappable field and places a GlassPicker over it in the same
 * Box, both driven by two states the caller owns. The picker's visibility follows typeOpen, which
 * the field's tap sets and the picker's dismiss clears.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type

/*
 * The task-type field plus its GlassPicker. Tapping the field sets `typeOpen`;
 * picking an option writes its id into `type`.
 */
@Composable
internal fun RecordTypePickerContent(
    typeOpen: MutableState<Boolean>,
    type: MutableState<String>,
) {
    Box {
        RecordPickerField({ typeOpen.value = true }) {
            IconView(RecordTaskIcons.tile(type.value), size = 20.dp)
            Text(RecordTaskTypes.label(type.value), style = Type.sans(16.sp, color = Palette.ink))
        }
        // Options come from the id and label pairs in RecordTaskTypes.all, each with its icon. The
        // selected set holds just the current type, and picking a type also changes the icon and
        // label shown in the field.
        GlassPicker(
            open = typeOpen.value,
            onDismiss = { typeOpen.value = false },
            options = RecordTaskTypes.all.map { (id, label) -> PickerOption(id, label, icon = RecordTaskIcons.icon(id)) },
            selected = setOf(type.value),
            title = "type",
            onSelect = { type.value = it.id },
        )
    }
}
