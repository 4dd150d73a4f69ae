package company.thetool.everything.features.calls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.int_
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Sheet for choosing where calls to a number are forwarded.
@Composable
private fun ForwardingSheet(
    number: JsonObject, saved: () -> Unit, onDismiss: () -> Unit,
) {
    // These are seeded from `number` once. `remember` has no key, so a different `number` passed
    // later keeps the edited values.
    var mode by remember { mutableStateOf(number.str("forward_mode") ?: "off") }
    var forwardTo by remember { mutableStateOf(number.str("forward_to").orEmpty()) }
    // Numbers with no stored settings start as "off" with a 20-second timeout.
    var timeout by remember { mutableIntStateOf(number.int_("forward_timeout") ?: 20) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    StandardSheet(onDismiss) {
        SheetHeader("Call forwarding", onClose = onDismiss)
        Column(
            Modifier
                .padding(horizontal = Metrics.gutter)
                .padding(top = 12.dp, bottom = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val line = number.str("phone_number")
            Text("Where calls to ${PhoneFormat.display(line.orEmpty())} should ring.",
                style = Type.sans(14.sp, color = Palette.secondary))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    Triple("off", "Off", "Ring the app only"),
                    Triple("always", "Always", "Send every call to my cellphone"),
                    Triple("no-answer", "No answer", "Forward if the app doesn't pick up"),
                ).forEach { (value, label, hint) ->
                    Row(
                        Modifier.fillMaxWidth().keyPress { Haptic.selection(); mode = value },
                        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Radio(mode == value)
                        Column {
                            Text(label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                            Text(hint, style = Type.sans(13.sp, color = Palette.secondary))
                        }
                    }
                }
            }
            // Hiding the fields keeps `forwardTo` and `timeout` in state, so switching back to a
            // forwarding mode restores what was typed.
            AnimatedVisibility(mode != "off", enter = fadeIn(), exit = fadeOut()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column {
                        FieldLabel("Forward to")
                        BoxedTextField(
                            forwardTo, { forwardTo = it }, placeholder = "+",
                            mono = true, keyboardType = KeyboardType.Phone, singleLine = true,
                        )
                    }
                    if (mode == "no-answer") {
                        Column {
                            Text("Forward after ${timeout}s", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                            // Ten to forty with 5 steps gives seven stops: 10, 15, 20, 25, 30, 35,
                            // 40. The default of 20 falls on one of them.
                            Slider(timeout.toFloat(), { timeout = it.toInt() }, valueRange = 10f..40f,
                                steps = 5, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            InkButton(
                if (saving) "Saving..." else "Save",
                enabled = mode == "off" || forwardTo.isNotEmpty(),
                loading = saving,
            ) {
                // Set before launching so the button shows its loading state for the whole
                // request. `finally` clears it whether the update succeeds or throws.
                saving = true
                scope.launch {
                    try {
                        // With mode "off", `forward_to` is written as null. `forward_timeout` is
                        // written in every mode, including "always".
                        db.update(
                            "phone_numbers",
                            mapOf(
                                "forward_mode" to mode,
                                "forward_to" to forwardTo.takeIf { mode != "off" },
                                "forward_timeout" to timeout,
                            ),
                            mapOf("id" to "eq.${number.str("id")}"),
                        )
                        // Only reached after the update returns. On an exception the sheet stays
                        // open with the user's edits, and a toast is shown.
                        saved(); onDismiss()
                    } catch (error: Exception) {
                        toast(error.message ?: "Couldn't save")
                    } finally { saving = false }
                }
            }
        }
    }
}
