/*
 * Shows the chosen field's label as a tappable picker field and, on tap, opens a picker listing
 * every field. Choosing one stores its id in the shared field state and empties the shared value
 * state. The caller owns all three MutableState holders, so the open flag, chosen field and
 * entered value persist across recompositions.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import androidx.compose.material3.Text

internal class RecordBulkEditSheetContent(
    private val fields: List<Triple<String, String, String>>,
    private val fieldOpen: MutableState<Boolean>,
    private val field: MutableState<String>,
    private val value: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            RecordPickerField(
                onClick = { fieldOpen.value = true },
            ) {
                // Each triple's first item is its id and its second its label; first throws when
                // no id equals field.value, so field.value must always hold an id from fields.
                Text(
                    text = fields.first { it.first == field.value }.second,
                    style = Type.sans(fontSize = 16.sp, color = Palette.ink),
                )
            }
            // The value is cleared on pick so text typed for the old field is not carried over to
            // the new one.
            GlassPicker(
                value = fieldOpen.value,
                onDismiss = { fieldOpen.value = false },
                options = fields.map { triple -> PickerOption(triple.first, triple.second) },
                selected = setOf(field.value),
                label = "field",
                onPicked = {
                    field.value = it.id
                    value.value = ""
                },
            )
        }
    }
}
