/*
 * Draws the icon tile and the label text for the currently selected type id inside the picker
 * field's row, side by side. Both are looked up from the type state on each composition, so a new
 * choice in the picker updates this label.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// The selected-type label shown inside the field, beside its mapped icon.
internal class RecordBulkTaskSheetTypeLabel(
    private val typeState: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        IconView(RecordTaskIcons.tile(readType(typeState)), 20.dp)
        Text(
            RecordTaskTypes.label(readType(typeState)),
            style = Type.sans(16.sp, color = Palette.ink),
        )
    }
}
