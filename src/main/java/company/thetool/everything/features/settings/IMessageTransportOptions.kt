/*
 * Shows a label and two radio rows, one for each transport value, bound to the shared transport
 * state. A click writes the chosen value to that state and launches saveIMessageTransport on the
 * given scope. The savingTransport flag is handed to that save and disables every row while it is
 * set.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Picker for the transport used when there's no iMessage; the rows are disabled while a change
 *  is being saved. */
internal class IMessageTransportOptions(
    private val coroutineScope: CoroutineScope,
    private val transport: MutableState<String>,
    private val savingTransport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope): Unit = with(scope) {
        MSText("When there's no iMessage, send text from", fontSize = 12.sp, color = Palette.ink, fontWeight = FontWeight.Medium)
        val options = listOf(
            Triple("mac", "My iPhone (personal number)", "Keeps the thread on your own number, so replies come straight back to you."),
            Triple("twilio", "Workspace number (Twilio)", "Shared with the team and logged in Records, so anyone can pick the thread up."),
        )
        // Each triple breaks into the stored value, the title and the subtitle, and a row is
        // selected when its value equals transport.value.
        options.forEach { (optionValue, title, subtitle) ->
            MSRadioRow(
                title = title,
                subtitle = subtitle,
                selected = transport.value == optionValue,
                disabled = savingTransport.value,
                onClick = { selectTransport(optionValue) },
            )
        }
    }

    private fun selectTransport(optionValue: String) {
        // Clicking the row that is already selected returns here, so it starts no second save.
        if (optionValue == transport.value) return
        // The state is set before the save is launched, so the new row shows as selected without
        // waiting for the save.
        transport.value = optionValue
        coroutineScope.launch { saveIMessageTransport(optionValue, savingTransport) }
    }

}
