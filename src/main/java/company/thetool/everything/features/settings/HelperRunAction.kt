/*
 * Wraps one helper command as a no-argument function so it can serve as a click handler. Invoking
 * it passes the command and the panel's shared state to runCommand.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click action that runs a helper command against the control panel's state. */
class HelperRunAction(
    private val command: HelperCommand,
    private val scope: CoroutineScope,
    private val confirming: MutableState<HelperCommand?>,
    private val device: SJ?,
    private val inflight: MutableState<String?>,
    private val lastStatus: MutableState<String?>,
    private val lastCommand: MutableState<String?>,
    private val lastError: MutableState<String?>,
    private val onChanged: suspend () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no device the call does nothing, and the command's confirm prompt is not checked
        // here.
        if (device != null) runCommand(scope, confirming, device, inflight, lastStatus, lastCommand, lastError, onChanged, command)
    }
}
