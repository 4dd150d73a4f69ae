/*
 * Holds the settings-screen state for connected computers in Compose MutableState holders, reads
 * and writes it through small accessor functions, and reloads the device list. The load compares
 * the new device count with the count saved from the previous load, which is how a new connection
 * is detected. launchPendingItem clears the queued item before it starts the revoke-and-reload
 * coroutine. The file also draws a status line for the remote CLI's state and turns release byte
 * counts into size labels.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun macDevices(state: MutableState<List<MSDeviceItem>>): List<MSDeviceItem> {
    return state.value
}

internal fun macLoaded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMacLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun macConnecting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMacConnecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun macDeviceCount(state: MutableState<Int?>): Int? {
    return state.value
}

private fun setMacDevices(state: MutableState<List<MSDeviceItem>>, value: List<MSDeviceItem>) {
    state.value = value
}

private fun setMacDeviceCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun setMacPendingItem(state: MutableState<SJ?>, value: SJ?) {
    state.value = value
}

internal fun macPendingItem(state: MutableState<SJ?>): SJ? {
    return state.value
}

// Reloads the device list; a grown count since the last load means a computer just connected.
internal suspend fun macAppIntegrationViewLoad(
    lastCount: MutableState<Int?>,
    items: MutableState<List<MSDeviceItem>>,
    addingAnother: MutableState<Boolean>,
    loaded: MutableState<Boolean>
) {
    val deviceCount = MSDevices.load()
    // Read before the count is overwritten just below; reading it afterwards would always compare
    // the new size with itself.
    val countBefore = macDeviceCount(lastCount)
    setMacDevices(items, MSDevices.items(deviceCount))
    setMacDeviceCount(lastCount, deviceCount.size)
    // On the first load countBefore is null, so that load never shows a toast. For example, 2
    // before and 3 now clears the connecting flag and shows the success toast, while 3 before and
    // 2 now does neither.
    if (countBefore != null && deviceCount.size > countBefore) {
        setMacConnecting(addingAnother, false)
        SettingsToaster.success("Computer connected")
    }
    // Set only after the items and count are stored, so the loaded flag never goes up with the
    // previous list still in place.
    setMacLoaded(loaded, true)
}

internal fun launchPendingItem(
    scope: CoroutineScope,
    revokeTarget: MutableState<SJ?>,
    items: MutableState<List<MSDeviceItem>>,
    addingAnother: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    lastCount: MutableState<Int?>
) {
    // With nothing queued the function returns and launches nothing.
    val sj = macPendingItem(revokeTarget) ?: return
    // Cleared before launching, so calling this again cannot launch a revoke for the same item
    // twice.
    setMacPendingItem(revokeTarget, null)
    scope.launch {
        revokeMacAppAndReload(sj, lastCount, items, addingAnother, loaded)
    }
}

@Composable
internal fun ClaudeCodeLine(sj: SJ, health: MSHealth, onRequest: () -> Unit) {
    val cliStatus = sj.get("claude_cli_status").string ?: ""
    if (cliStatus == "ok") {
        MSText("Claude Code signed in", 12.sp, SettingsTheme.success)
        return
    }
    // Any status other than these two (and "ok", handled above) renders nothing, and so does a
    // missing field.
    if (cliStatus != "auth_required" && cliStatus != "missing") {
        return
    }
    val missing = cliStatus == "missing"
    val offline = health == MSHealth.Offline
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (missing) "Claude Code not installed" else "Claude Code needs sign-in",
                style = Type.sans(12.sp, color = Palette.secondary)
            )
            MSPillButton(if (missing) "Install Claude Code" else "Sign in", offline, { onRequest() })
        }
        // The offline message wins over the missing or sign-in text whenever health is Offline.
        MSText(
            if (offline) {
                "That computer is offline. Turn it on and the button works from here."
            } else if (missing) {
                "Runs the official installer on that computer and opens the sign-in. Nothing to type."
            } else {
                "Opens the sign-in on that computer. You approve it in the browser there."
            },
            (12.sp)
        )
    }
}

// Without an installer entry the size falls back to the release's plain "bytes" field.
internal fun preferredDownload(release: SJ, installerKey: String, bytesKey: String): Pair<Boolean, Int> {
    val text = release.get(installerKey).text
    val size: Int
    val hasInstaller: Boolean
    val bytes: Int?
    if (text != null) {
        hasInstaller = true
        bytes = release.get(bytesKey).int
        if (bytes != null) {
            size = bytes
        } else {
            // A missing bytes field yields size 0, not an error.
            size = 0
        }
    } else {
        hasInstaller = false
        bytes = release.get("bytes").int
        if (bytes != null) {
            size = bytes
        } else {
            size = 0
        }
    }
    return Pair(hasInstaller, size)
}

internal fun helperSize(bytes: Int): String {
    // Divides by 1024 × 1024. For example, 5,000,000 bytes gives about 4.77, shown as "4.8 MB",
    // and 20,971,520 bytes gives 20.0, shown as "20 MB".
    val d = bytes / 1048576.0
    return if (d < 10.0) {
        // Locale.US keeps the decimal separator a period whatever the device locale is.
        String.format(Locale.US, "%.1f MB", d)
    } else {
        "${Math.round(d)} MB"
    }
}
