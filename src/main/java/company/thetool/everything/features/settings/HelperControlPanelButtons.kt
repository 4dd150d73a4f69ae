/*
 * Draws one outline button per helper command, all keyed to the shared inflight id. The button
 * whose id matches shows its pending text and busy state, and every other button stays disabled
 * until inflight clears.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Button row of HelperControlPanel: one button per command; commands with a confirm prompt ask before running. */
@Composable
internal fun HelperControlPanelButtons(
    buttons: List<HelperCommand>,
    scope: CoroutineScope,
    device: SJ?,
    onChanged: suspend () -> Unit,
    inflight: MutableState<String?>,
    confirming: MutableState<HelperCommand?>,
    lastStatus: MutableState<String?>,
    lastCommand: MutableState<String?>,
    lastError: MutableState<String?>,
) { for (b in buttons) MSButton(if (inflight.value == b.id) b.pending else b.label, kind = SettingsButtonKind.Outline, busy = inflight.value == b.id, disabled = inflight.value != null && inflight.value != b.id) {
    // Commands with a confirm prompt only go into confirming and do not run here. Plain commands
    // run at once, or do nothing when there is no device.
    if (b.confirm != null) confirming.value = b
    else if (device != null) runCommand(scope, confirming, device, inflight, lastStatus, lastCommand, lastError, onChanged, b)
} }
