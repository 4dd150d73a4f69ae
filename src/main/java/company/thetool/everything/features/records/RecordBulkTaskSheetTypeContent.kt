/*
 * Puts a picker field and a `GlassPicker` overlay in one `Box`, linked by the shared open flag:
 * tapping the field sets it true and dismissing sets it false. The options are the pairs from
 * `RecordTaskTypes.forEntity(entity)`, using the first value as the id and the second as the
 * label.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.PickerOption

// The task type field and the picker that opens from it.
internal class RecordBulkTaskSheetTypeContent(
    private val entity: RecordEntity,
    private val typeOpenState: MutableState<Boolean>,
    private val typeState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box {
            RecordPickerField(
                onClick = ({ -> writeTypeOpen(typeOpenState, true) }),
                label = { RecordBulkTaskSheetTypeLabel(typeState)(this) },
            )
            GlassPicker(
                open = readTypeOpen(typeOpenState),
                onDismiss = ({ -> writeTypeOpen(typeOpenState, false) }),
                options = RecordTaskTypes.forEntity(entity).map { type ->
                    PickerOption(
                        id = type.first,
                        label = type.second,
                        icon = RecordTaskIcons.icon(type.first),
                    )
                },
                selectedIds = setOf(readType(typeState)),
                title = "type",
                onSelect = ({ option -> writeType(typeState, option.id) }),
            )
        }
    }
}
