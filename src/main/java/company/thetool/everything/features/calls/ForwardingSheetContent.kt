/*
 * Draws the call-forwarding form from three state holders owned by the caller, so each edit lands
 * straight in them and the caller reads the result from the same holders. The phone field and its
 * hint always show. The ring-timeout row appears only while the mode equals the string
 * "no-answer"; any other mode hides it without changing the stored timeout.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ForwardingSheetContent(
    forwardTo: MutableState<String>,
    forwardMode: MutableState<String>,
    timeout: MutableIntState,
) {
        Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Forward to",
            style = Type.sans(size = 12.sp, weight = FontWeight.Medium, color = Palette.secondary),
        )
        // Each keystroke replaces forwardTo with the text as typed, and clearing the field leaves
        // an empty string; the placeholder is only a hint, not a default.
        BrandField(
            value = forwardTo.value,
            onValueChange = { forwardTo.value = it },
            placeholder = "+15551234567",
            keyboardType = KeyboardType.Phone,
        )
        Text(
            "Your cellphone in E.164 format, for example +15551234567.",
            style = Type.sans(size = 12.sp, color = Palette.secondary),
        )

        // Reading forwardMode.value here makes the row appear or vanish on recomposition whenever
        // the mode changes.
        if (forwardMode.value == "no-answer") {
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Ring the app for ${timeout.intValue} seconds first",
                    modifier = Modifier.weight(1f),
                    style = Type.sans(size = 14.sp, color = Palette.ink),
                )
                // Passes the current timeout and the numbers 5, 60 and 5 to Stepper, and writes
                // whatever value its callback reports into timeout, which also updates the label.
                Stepper(timeout.intValue, 5, 60, 5) { timeout.intValue = it }
            }
        }
    }
}
