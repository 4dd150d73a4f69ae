/*
 * Renders one helper's settings panel from the device fields: capture and Claude Code checks, a
 * recording banner, command buttons and the last command's outcome. Buttons either run their
 * command at once through HelperRunAction or store it in pending, which opens SettingsAlert, whose
 * confirm runs the same action. The running, last-kind, last-state and last-error holders go to
 * HelperRunAction as MutableState objects, so it can write them, and the outcome lines below the
 * buttons read them back.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch

// The helper control panel lays out the capture and Claude Code status checks and the helper
// commands with their confirm dialog.
@Composable
fun HelperControlPanel(device: SJ, onChanged: suspend () -> Unit) {
    // The remembered scope outlives recompositions and is handed to every HelperRunAction call.
    val scope = rememberCoroutineScope()
    // Each holder is kept both as a MutableState, passed on so HelperRunAction can write it, and
    // as a delegated var read here.
    val runningState = remember { mutableStateOf<String?>(null) }
    var running by runningState
    val lastKindState = remember { mutableStateOf<String?>(null) }
    var lastKind by lastKindState
    val lastStateState = remember { mutableStateOf<String?>(null) }
    var lastState by lastStateState
    val lastErrorState = remember { mutableStateOf<String?>(null) }
    var lastError by lastErrorState
    val pendingState = remember { mutableStateOf<HelperCommand?>(null) }
    var pending by pendingState
    // Only a capture_state kind of exactly "recording" counts as recording; any other or missing
    // kind is treated as idle.
    val recording = device.get("capture_state").get("kind").string == "recording"
    val hasFfmpeg = device.get("capture_ffmpeg").text != null
    val reportsCapture = device.get("capture_checked_at").text != null
    // ffmpeg-only commands are hidden only when the helper reports its capture setup and lacks ffmpeg.
    val commands = helperCommands.filter {
        // A needsRecording command shows only while recording and a needsIdle one only while idle;
        // supportOnly commands never show here. A needsFfmpeg command stays visible when the
        // helper reports no capture setup at all.
        !it.supportOnly && (!it.needsRecording || recording) && (!it.needsIdle || !recording) &&
            (!it.needsFfmpeg || !reportsCapture || hasFfmpeg)
    }
    Column(
        Modifier.padding(top = 4.dp).fillMaxWidth()
            .background(SettingsTheme.raised, ContinuousShape(12.dp))
            .border(1.dp, Palette.cardBorder, ContinuousShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (reportsCapture) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Capability("Recording", device.get("capture_ffmpeg").text, "ffmpeg not installed", "Run: winget install Gyan.FFmpeg, then Re-check.")
                // The loopback, microphone and camera rows appear only when an ffmpeg value is
                // reported.
                if (hasFfmpeg) {
                    Capability("Call audio", device.get("capture_loopback").text, "no loopback device", "Recordings will carry your microphone only, and the other people on the call will be inaudible. Enable Stereo Mix in Sound settings, or install VB-Audio Cable.")
                    Capability("Microphone", device.get("capture_microphone").text, "none found")
                    Capability("Camera", device.get("capture_camera").text, "none found", steam = false)
                }
                // Signed in is passed only for a status of exactly "ok"; otherwise the raw status
                // text, or "not reported" when it is absent, is passed.
                val signedIn = if (device.get("claude_cli_status").string == "ok") "signed in" else null
                val status = device.get("claude_cli_status").text
                Capability("Claude Code", signedIn, status ?: "not reported", "Run claude on that PC, then /login.")
            }
        } else {
            MSText("This helper is too old to report what it can capture. Re-run install.cmd to update it.", 12.sp)
        }
        if (recording) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconView(SG.circleDot, 13.dp, tint = SettingsTheme.success)
                // With label "Standup" the title is "Recording Standup"; with no label it is just
                // "Recording". A true auto flag appends " (started automatically)".
                val title = device.get("capture_state").get("label").text?.let { "Recording " + it } ?: "Recording"
                Text(
                    if (device.get("capture_state").get("auto").isTrue()) title + " (started automatically)" else title,
                    style = Type.sans(12.sp, color = SettingsTheme.success),
                )
            }
        }
        SettingsFlow {
            commands.forEach { command ->
                SettingsMiniButton(command.label, busy = running == command.key, onClick = {
                    if (command.confirm != null) {
                        // Setting pending makes the alert below visible on the next recomposition
                        // instead of running the command.
                        pending = command
                    } else {
                        // HelperRunAction returns a callable that is invoked at once with ().
                        HelperRunAction(command, scope, pendingState, device, runningState, lastStateState, lastKindState, lastErrorState, onChanged)()
                    }
                })
            }
        }
        // The re-check note shows only after a finished "doctor" command; other finished commands
        // show nothing here.
        if (lastState == "done" && lastKind == "doctor") {
            MSText("Re-checked just now. The list above is current.", 11.5.sp)
        }
        if (lastState == "failed") {
            // A failure with a null lastError shows no text.
            lastError?.let {
                MSText(it, 11.5.sp, SettingsTheme.attentionInk)
            }
        }
    }
    // The local copy lets both dialog callbacks use the command captured at composition, even
    // after onConfirm sets pending to null.
    val command = pending
    // The alert is always composed; it is visible only while a command is pending, and gets empty
    // strings otherwise.
    SettingsAlert(
        command != null,
        command?.confirm ?: "",
        confirmLabel = command?.label ?: "",
        onDismiss = { pending = null },
        onConfirm = {
            pending = null
            if (command != null) {
                // pending is cleared before this call, so the dialog is already closed when the
                // confirmed command runs.
                HelperRunAction(command, scope, pendingState, device, runningState, lastStateState, lastKindState, lastErrorState, onChanged)()
            }
        },
    )
}
