package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonObject

// Sheet for recording what a carrier's phone showed for a test call from this number:
// a carrier picker, a field for the shown label and the save button.
// An empty label is saved as null, meaning a clean caller ID.
@Composable
private fun TestCallSheet(
    n: JsonObject,
    busy: Boolean,
    save: (carrier: String, label: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both values live only as long as this sheet is composed, so reopening it starts again from
    // "verizon" and an empty label.
    var carrier by remember { mutableStateOf("verizon") }
    var label by remember { mutableStateOf("") }
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader(
            title = "Record a test call",
            onDismiss = onDismiss,
        )
        // imePadding keeps the field and Save button above the on-screen keyboard.
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 20.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = CallsHealth.name(n),
                style = Type.sans(15.sp, FontWeight.Medium, Palette.Ink),
            )
            Text(
                text = "Call a phone on the carrier from this number and type what its screen showed. Leave empty for a clean caller ID.",
                style = Type.sans(13.sp, color = Palette.Secondary),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassMenu(
                    trigger = { CarrierTrigger(carrier) },
                ) {
                    // The selection is matched by key and the menu shows the name. If "verizon" is
                    // not a key here, no item shows as selected.
                    CallsHealth.carriers.forEach { (key, name) ->
                        item(name, selected = carrier == key, onClick = { carrier = key })
                    }
                }
                // weight(1f) gives the field all row width the carrier trigger leaves.
                BrandField(
                    value = label,
                    onValue = { label = it },
                    placeholder = "e.g. Spam Likely",
                    modifier = Modifier.weight(1f),
                )
            }
            // The label is trimmed before saving, so whitespace-only input also saves as null, and
            // " Spam Likely " saves as "Spam Likely". While busy, the button reads "Saving...".
            InkButton(
                label = if (busy) "Saving..." else "Save",
                busy = busy,
                onClick = { save(carrier, label.trim().ifEmpty { null }) },
            )
        }
    }
}
