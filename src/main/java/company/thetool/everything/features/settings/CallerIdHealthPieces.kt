package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The caller-ID health section: its data (GET /api/calling/caller-id-health, as the calls screen reads it), the
// changes it sends (PATCH the same path: {"settings": {...}} or a number's {"phoneNumberId", "action", ...}), and its cards.

private const val HEALTH = "/api/calling/caller-id-health"

internal fun callerIdHealthSectionSetBusy(busy: MutableState<String?>, value: String?) {
    busy.value = value
}

internal fun callerIdHealthSectionGetOverrides(overrides: MutableState<Map<String, Boolean>>): Map<String, Boolean> = overrides.value

internal fun callerIdHealthSectionSetOverrides(overrides: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    overrides.value = value
}

/** Reads the section's data; [fresh] asks the server to check the carriers again. The server's values replace local overrides. */
internal suspend fun callerIdHealthSectionLoad(data: MutableState<SJ?>, overrides: MutableState<Map<String, Boolean>>, fresh: Boolean = false) {
    SettingsHTTP.tryGet(if (fresh) "$HEALTH?refresh=1" else HEALTH)?.let {
        data.value = it
        overrides.value = emptyMap()
    }
}

/** Sends one change with [busyKey] marking it; true when the server applied it (the data is then reloaded). */
internal suspend fun callerIdHealthSectionPatch(
    busy: MutableState<String?>,
    data: MutableState<SJ?>,
    overrides: MutableState<Map<String, Boolean>>,
    body: Map<String, Any?>,
    busyKey: String,
): Boolean {
    busy.value = busyKey
    val ok = try {
        SettingsHTTP.patch(HEALTH, body)
        callerIdHealthSectionLoad(data, overrides)
        true
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not save that")
        false
    }
    busy.value = null
    return ok
}

internal fun callerIdHealthSectionLaunchPatch(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    data: MutableState<SJ?>,
    overrides: MutableState<Map<String, Boolean>>,
    body: Map<String, Any>,
    busyKey: String,
) {
    scope.launch { callerIdHealthSectionPatch(busy, data, overrides, body, busyKey) }
}

// The settings block holds its states non-null ("" when idle, an empty object before loading); these
// run the same calls over them.

private suspend fun <T> overNullable(busy: MutableState<String>, data: MutableState<SJ>, run: suspend (MutableState<String?>, MutableState<SJ?>) -> T): T {
    val b = androidx.compose.runtime.mutableStateOf<String?>(busy.value.ifEmpty { null })
    val d = androidx.compose.runtime.mutableStateOf<SJ?>(data.value)
    busy.value = b.value.orEmpty()
    val result = run(b, d)
    d.value?.let { data.value = it }
    busy.value = b.value.orEmpty()
    return result
}

@JvmName("patchCallerIdHealth")
internal suspend fun patch(
    busy: MutableState<String>,
    data: MutableState<SJ>,
    overrides: MutableState<Map<String, Boolean>>,
    body: Map<String, Any?>,
    busyKey: String,
): Boolean = overNullable(busy, data) { b, d ->
    busy.value = busyKey
    callerIdHealthSectionPatch(b, d, overrides, body, busyKey)
}

/** Saves one health toggle; a toggle the server did not apply loses its local override. */
internal suspend fun syncHealthToggle(key: String, on: Boolean, busy: MutableState<String>, data: MutableState<SJ>, overrides: MutableState<Map<String, Boolean>>) {
    overNullable(busy, data) { b, d -> busy.value = "settings"; callerIdHealthSetOverride(key, on, b, d, overrides) }
}

/** Reads the section's data; [fresh] checks the carriers again (callerIdHealthRefresh). */
internal suspend fun syncHealth(busy: MutableState<String>, data: MutableState<SJ>, overrides: MutableState<Map<String, Boolean>>, fresh: Boolean) {
    overNullable(busy, data) { b, d -> if (fresh) callerIdHealthRefresh(b, d, overrides) else callerIdHealthSectionLoad(d, overrides) }
}

/** Submits the business for SHAKEN/STIR and reloads. */
internal suspend fun syncShaken(busy: MutableState<String>, data: MutableState<SJ>, overrides: MutableState<Map<String, Boolean>>) {
    overNullable(busy, data) { b, d -> callerIdHealthShaken(b, d, overrides) }
}

/** A number's name: its friendly name, else the number. */
internal fun numberName(number: SJ): String = number["friendly_name"].text ?: number["phone_number"].str

/** Sends a number's or the business's change from a card, launching it in [scope]. */
internal class NumberLabelHandler(
    private val scope: CoroutineScope,
    private val busy: MutableState<String>,
    private val data: MutableState<SJ>,
    private val overrides: MutableState<Map<String, Boolean>>,
) : (Map<String, Any?>, String) -> Unit {
    override fun invoke(body: Map<String, Any?>, busyKey: String) {
        scope.launch { patch(busy, data, overrides, body, busyKey) }
    }
}

internal class BusinessLabelHandler(
    scope: CoroutineScope,
    busy: MutableState<String>,
    data: MutableState<SJ>,
    overrides: MutableState<Map<String, Boolean>>,
) : (Map<String, Any?>, String) -> Unit by NumberLabelHandler(scope, busy, data, overrides)

private fun humanize(key: String): String = key.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The section's on/off settings, as the server lists them; a local override shows until the server answers. */
@Composable
internal fun HealthToggles(settings: SJ, overrides: Map<String, Boolean>, onToggle: (String, Boolean) -> Unit) {
    val values = settings["settings"]
    SettingsCard {
        values.keys.filter { values[it].bool != null }.forEach { key ->
            SettingsToggleRow(humanize(key), checked = overrides[key] ?: values[key].isTrue, onCheckedChange = { onToggle(key, it) })
        }
    }
}

/** A labelled checkbox. */
@Composable
internal fun Checkbox(checked: Boolean, label: String, disabled: Boolean = false, onChange: (Boolean) -> Unit) {
    Row(Modifier.tap(!disabled, false) { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        IntegrationsCheckbox(checked, disabled, onChange)
        Text(label, style = Type.sans(13.sp, color = Palette.ink))
    }
}

/** The select the number card uses: [value] is the picked id, [aria] its label; [sm] draws it compact. */
@Composable
internal fun SettingsSelect(options: List<PickerOption>, value: String, aria: String, sm: Boolean = false, onValue: (String) -> Unit) =
    SettingsSelect(options, value, label = aria, filled = !sm, onSelect = onValue)

/** One calling number: name, carrier labels, its controls, and the label action. */
@Composable
internal fun NumberCard(number: SJ, busy: String, onPatch: (Map<String, Any?>, String) -> Unit, onLabel: () -> Unit) {
    SettingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(numberName(number), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            if (number["labels"].keys.isEmpty()) MSText("No carrier label", size = 12.sp)
            SettingsFlow { NumberCardLabels(number, Type.sans(12.sp, color = Palette.secondary), onLabel) }
            SettingsFlow { NumberCardContent(number["paused"].isTrue, busy, number["id"].str, onPatch, number)() }
        }
    }
}

/** The business behind the numbers, and a link to its registration. */
@Composable
internal fun BusinessProfileCard(settings: SJ, busy: String, onPatch: (Map<String, Any?>, String) -> Unit, onOpen: () -> Unit) {
    val b = settings["business"]
    SettingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Business profile", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            MSText(b["name"].text ?: "Not registered yet")
            b["status"].text?.let { MSText("Status: $it", size = 12.sp) }
            if (b["name"].text != null) {
                Checkbox(b["cnam"].isTrue, "Show the business name to people you call", disabled = busy == "business") {
                    onPatch(mapOf("action" to "cnam", "enabled" to it), "business")
                }
            }
            MSTextLink("Business registration", onClick = onOpen)
        }
    }
}

/** SHAKEN/STIR: the attestation the numbers get, and the submit action. */
@Composable
internal fun ShakenCard(shaken: SJ, busy: Boolean, onSubmit: () -> Unit) {
    SettingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("SHAKEN/STIR", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            MSText(shaken["status"].text?.let { "Status: $it" } ?: "Not submitted")
            if (shaken["status"].str != "approved") {
                MSButton(label = "Submit to Twilio", kind = SettingsButtonKind.Outline, busy = busy, onClick = onSubmit)
            }
        }
    }
}

/** The latest caller-ID events, each with the number it concerns. */
@Composable
internal fun ActivityCard(events: List<SJ>, voice: List<SJ>) {
    SettingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Recent activity", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            events.forEach { e ->
                val number = voice.firstOrNull { it["id"].str == e["phone_number_id"].str }?.let(::numberName)
                MSInfoLine(e["message"].text ?: humanize(e["type"].str), listOfNotNull(number, e["created_at"].text).joinToString(" · ").ifEmpty { null })
            }
        }
    }
}

/** Where to read about keeping numbers off spam lists. */
@Composable
internal fun StayingOffCard(links: SJ) {
    if (links.keys.isEmpty()) return
    SettingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Staying off spam lists", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            links.keys.forEach { k -> MSTextLink(humanize(k), external = true) { openLink(links[k].str) } }
        }
    }
}
