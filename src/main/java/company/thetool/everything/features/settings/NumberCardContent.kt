/*
 * Renders the controls for one phone number and turns each user action into a call to onPatch.
 * Each call sends a map with phoneNumberId and an action, plus a busy key built from the id, such
 * as pause-$id. The caller passes the key that is in progress back in as busy, and the control
 * whose key matches is disabled. The instance is itself a composable lambda, so it can be handed
 * straight to a content slot.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.PickerOption

/** Content slot of [NumberCard]: pause toggle, FCR registration and SHAKEN attestation. */
class NumberCardContent(
    private val paused: Boolean,
    private val busy: String?,
    private val id: String,
    private val onPatch: (Map<String, Any?>, String) -> Unit,
    private val number: JsonNode,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button label and the action it sends both come from paused, so a paused number
        // offers resume and an active one offers pause.
        SupportCallsOutlineButton(
            if (paused) "Resume" else "Pause",
            disabled = busy == "pause-$id",
            action = { onPatch(mapOf("phoneNumberId" to id, "action" to if (paused) "resume" else "pause"), "pause-$id") },
        )
        Box(modifier = Modifier.height(38.dp), contentAlignment = Alignment.Center) {
            // The box is ticked when registered_fcr_at has text, and each change sends the
            // requested state under the key reg-$id.
            Checkbox(
                checked = number.get("registered_fcr_at").text != null,
                label = "Registered (FCR)",
                disabled = busy == "reg-$id",
                onChange = { registered ->
                    onPatch(mapOf("phoneNumberId" to id, "action" to "registered", "registered" to registered), "reg-$id")
                },
            )
        }
        SettingsSelect(
            options = listOf(
                PickerOption("", "Attestation ?"),
                PickerOption("A", "SHAKEN A"),
                PickerOption("B", "SHAKEN B"),
                PickerOption("C", "SHAKEN C"),
            ),
            value = number.get("shaken_attestation").str,
            aria = "attestation", sm = false,
            // An empty pick clears the attestation.
            onValue = { v -> onPatch(mapOf("phoneNumberId" to id, "action" to "attestation", "attestation" to (v.ifEmpty { null })), "att-$id") },
        )
    }
}
