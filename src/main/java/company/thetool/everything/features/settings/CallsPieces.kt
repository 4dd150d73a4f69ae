/*
 * Shows the auto-dialer's settings editor and handles one phone setting's switch. DialerBody draws
 * its controls from one DialerSettings value, and each edit makes a copy with a single field
 * changed, calls save() on it and passes it to onChange, so the caller holds the current value. A
 * control's extra fields appear only while its mode or switch is on. handleCallsSettingToggle
 * flips the switch at once, then patches the server on a shared main-thread scope and restores the
 * earlier value if the request throws.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The calls settings pieces: the auto-dialer's editor, and one phone setting's switch.

/** The auto-dialer settings; each change is kept on the phone and handed back whole through [onChange]. */
@Composable
internal fun DialerBody(settings: DialerSettings, onChange: (DialerSettings) -> Unit) {
    // Every control goes through set, so save() runs on a copy before onChange hands that copy
    // back.
    val set = { next: DialerSettings ->
        next.save()
        onChange(next)
    }
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MSText("Dialing")
        MSRadioRow("One at a time", "Calls the next number when the last call ends.", settings.mode == "sequential") { set(settings.copy(mode = "sequential")) }
        MSRadioRow("Several at once", "Rings a few numbers together and connects the first that answers.", settings.mode == "parallel") { set(settings.copy(mode = "parallel")) }
        // Switching back to one at a time only hides this field, and parallelCount keeps its last
        // value in the settings.
        if (settings.mode == "parallel") {
            // The count goes to the field as a Float and comes back truncated by toInt(), so 3.0
            // is stored as 3.
            MSField("Lines at once", settings.parallelCount.toFloat(), { set(settings.copy(parallelCount = it.toInt())) }, 2, 5, 1, { "${it.toInt()}" })
        }
        SettingsDivider(0.dp)
        SettingsSwitchRow(label = "Detect voicemail", checked = settings.voicemailEnabled, onCheckedChange = { set(settings.copy(voicemailEnabled = it)) })
        // Turning detection off hides the chips but leaves voicemailAction unchanged, so the old
        // choice returns when it is turned back on.
        if (settings.voicemailEnabled) {
            SettingsFlow {
                // If voicemailAction holds neither "skip" nor "leave", neither chip shows as
                // selected.
                ChoiceChip("Skip to the next call", selected = settings.voicemailAction == "skip") { set(settings.copy(voicemailAction = "skip")) }
                ChoiceChip("Leave a voicemail", selected = settings.voicemailAction == "leave") { set(settings.copy(voicemailAction = "leave")) }
            }
        }
        SettingsSwitchRow(label = "Detect call screening", checked = settings.screeningEnabled, onCheckedChange = { set(settings.copy(screeningEnabled = it)) })
        if (settings.screeningEnabled) {
            SettingsFlow {
                ChoiceChip("Hang up", selected = settings.screeningAction == "drop") { set(settings.copy(screeningAction = "drop")) }
                ChoiceChip("Say who's calling", selected = settings.screeningAction == "announce") { set(settings.copy(screeningAction = "announce")) }
            }
        }
        SettingsSwitchRow(label = "Skip duplicate company lines", checked = settings.skipDuplicateHq, onCheckedChange = { set(settings.copy(skipDuplicateHq = it)) })
        SettingsDivider(0.dp)
        SettingsSwitchRow(label = "Pause between calls", checked = settings.callDelayEnabled, onCheckedChange = { set(settings.copy(callDelayEnabled = it)) })
        if (settings.callDelayEnabled) {
            MSField("Seconds", settings.callDelaySeconds.toFloat(), { set(settings.copy(callDelaySeconds = it.toInt())) }, 1, 60, 1, { "${it.toInt()} s" })
        }
        SettingsSwitchRow(label = "Stop ringing after", checked = settings.ringTimeoutEnabled, onCheckedChange = { set(settings.copy(ringTimeoutEnabled = it)) })
        if (settings.ringTimeoutEnabled) {
            MSField("Seconds", settings.ringTimeoutSeconds.toFloat(), { set(settings.copy(ringTimeoutSeconds = it.toInt())) }, 10, 60, 5, { "${it.toInt()} s" })
        }
        SettingsSwitchRow(label = "Only call during hours", checked = settings.hoursEnabled, onCheckedChange = { set(settings.copy(hoursEnabled = it)) })
        if (settings.hoursEnabled) {
            // The hours are free text, and every keystroke calls set, so save() and onChange run
            // once for each character typed.
            SettingsField(label = "From", value = settings.hoursBefore, onValueChange = { set(settings.copy(hoursBefore = it)) }, placeholder = "08:30")
            SettingsField(label = "Until", value = settings.hoursAfter, onValueChange = { set(settings.copy(hoursAfter = it)) }, placeholder = "19:00")
        }
    }
}

/**
 * This scope belongs to no composition, so a toggle's save keeps running after the screen closes.
 * SupervisorJob stops one failed launch from cancelling the others, and the Main dispatcher keeps
 * state writes and toasts on the main thread.
 */
private val settingsScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main)

/**
 * One phone setting's switch: shows [on] at once, saves it (PATCH /api/profile/phone-settings),
 * and puts [value] back when the save fails; [onResult] gets the value that stands.
 */
internal fun handleCallsSettingToggle(value: Boolean, state: MutableState<Boolean>, key: String, title: String, onResult: (Boolean) -> Unit, on: Boolean) {
    // The switch shows the new value before the request starts.
    state.value = on
    settingsScope.launch {
        // Success means only that patch returned without throwing, because the response is not
        // read.
        val ok = runCatching { SettingsHTTP.patch("/api/profile/phone-settings", mapOf(key to on)) }.isSuccess
        if (!ok) {
            // For example, with value false and on true, a failed save sets the switch back to
            // false and onResult receives false.
            state.value = value
            SettingsToaster.error("Could not save $title")
        }
        // onResult runs once, after the request, whether it succeeded or failed.
        onResult(if (ok) on else value)
    }
}
