/*
 * Renders the working-hours settings card. It has a master switch, one row per day with an on/off
 * switch and open and close time fields, and timezone and offline-message fields. Each
 * recomposition reads state from model.settings, and each edit is written back through model.patch
 * or model.clear inside a coroutine from the composition's scope. Days are numbered 0 (Sun) to 6
 * (Sat), matching the days list.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.util.TimeZone
import kotlinx.coroutines.launch

// MARK: - Working hours

private val days = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

@Composable
internal fun HoursSection(model: WCModel) {
    val scope = rememberCoroutineScope()
    val json = model.settings ?: SJ.NULL
    val enabled = json.get("working_hours").exists
    // Entries without an integer day are dropped. Missing start or end times show as 09:00 and
    // 17:00, but these defaults are only stored once that day is edited.
    val slots = json.get("working_hours").array.mapNotNull { item ->
        val day = item.get("day").int ?: return@mapNotNull null
        Slot(day = day, start = item.get("start").string ?: "09:00", end = item.get("end").string ?: "17:00")
    }
    // If no timezone is stored, the device's default zone id is shown and used.
    val timezone = json.get("working_hours_timezone").text ?: TimeZone.getDefault().id

    // Passing null removes that day. Any other slot replaces it.
    fun setSlot(day: Int, slot: Slot?) {
        // Rebuilds the whole array in day order and resends every day on each change. If a day
        // appears twice in the stored list, only its first entry survives. Example: with Mon(1)
        // and Wed(3) stored, setSlot(3, null) sends only Mon.
        val rebuilt = (0..6).mapNotNull { d ->
            if (d == day) slot else slots.firstOrNull { it.day == d }
        }
        scope.launch {
            model.patch("working_hours", JsonValue(rebuilt.map { mapOf("day" to it.day, "start" to it.start, "end" to it.end) }))
        }
    }

    WCCard(
        "Working hours",
        "When the widget shows as online. Outside hours visitors see your offline message.",
        anchor = "chat-working-hours",
        extra = {
            SettingsSwitch(
                accessibilityLabel = "Working hours",
                isOn = enabled,
                onChange = { on ->
                    scope.launch {
                        if (on) {
                            // Turning the section on writes a single Monday 09:00–17:00 slot. It
                            // then saves the timezone currently shown, which may be the device
                            // default, as a second patch.
                            model.patch(
                                "working_hours",
                                JsonValue(listOf<Map<String, Any>>(mapOf("day" to 1, "start" to "09:00", "end" to "17:00"))),
                            )
                            model.patch("working_hours_timezone", JsonValue(timezone))
                        } else {
                            // Only working_hours is cleared, so the timezone and offline message
                            // stay stored.
                            model.clear("working_hours")
                        }
                    }
                },
            )
        },
    ) {
        if (enabled) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (d in 0..6) {
                        val slot = slots.firstOrNull { it.day == d }
                        Row(
                            Modifier.heightIn(min = 38.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(days[d], style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary), modifier = Modifier.width(34.dp))
                            // Switching a day on keeps its existing slot if there is one;
                            // otherwise it adds 09:00–17:00.
                            SettingsSwitch(accessibilityLabel = days[d], isOn = slot != null, onChange = { on -> setSlot(d, if (on) slot ?: Slot(d, "09:00", "17:00") else null) })
                            Spacer(Modifier.weight(1f))
                            if (slot != null) {
                                // Each time field copies the slot and changes only its own end.
                                TimeField(slot.start, "Opens at") { t -> setSlot(d, slot.copy(start = t)) }
                                Text("to", style = Type.sans(12.sp, color = Palette.secondary))
                                TimeField(slot.end, "Closes at") { t -> setSlot(d, slot.copy(end = t)) }
                            }
                        }
                    }
                }

                // remember has no keys, so these drafts keep their first value while the section
                // stays composed. They reset only when the section is switched off and on again.
                var tzDraft by remember { mutableStateOf(timezone) }
                var offlineDraft by remember { mutableStateOf(json.get("outside_hours_message").string ?: "") }

                SettingsField(
                    label = "Timezone",
                    value = tzDraft,
                    onChange = { tzDraft = it },
                    capitalization = KeyboardCapitalization.None,
                    onSubmit = {
                        val trimmed = tzDraft.trim()
                        if (trimmed != timezone) {
                            // Only the trimmed value is sent, and only if it differs from the
                            // shown timezone. The draft itself keeps the untrimmed text.
                            scope.launch { model.patch("working_hours_timezone", JsonValue(trimmed)) }
                        }
                    },
                )
                SettingsTextArea(
                    label = "Offline message",
                    value = offlineDraft,
                    onChange = { offlineDraft = it },
                    minHeight = 70.dp,
                    onCommit = {
                        if (offlineDraft != (model.settings?.get("outside_hours_message")?.string ?: "")) {
                            // The comparison reads the latest model.settings, not the captured
                            // json, and a missing message counts as empty. So committing unchanged
                            // or blank-over-missing text sends nothing.
                            scope.launch { model.patch("outside_hours_message", JsonValue(offlineDraft)) }
                        }
                    },
                )
            }
        }
    }
}
