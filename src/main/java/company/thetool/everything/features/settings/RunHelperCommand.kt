/*
 * Sends a helper command for this device to the server, then polls the device's command list until
 * that command reaches a final status or the polling budget runs out. Results go into caller-owned
 * Compose state: inflight holds the running command id, and the last status, command and error are
 * cleared at start and refilled only on a final status. Every exit path resets inflight to null
 * and reports by toast or haptic.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Small read-backs for the helper control panel.

private fun inflightOf(state: MutableState<String?>): String? = state.value
private fun lastStatusOf(state: MutableState<String?>): String? = state.value
private fun lastCommandOf(state: MutableState<String?>): String? = state.value
private fun lastErrorOf(state: MutableState<String?>): String? = state.value
private fun commandOf(state: MutableState<HelperCommand?>): HelperCommand? = state.value
private fun setInflight(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLastStatus(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLastCommand(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLastError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setCommand(state: MutableState<HelperCommand?>, value: HelperCommand?) { state.value = value }

/// Queue a command for the helper on this device and poll until it reports back.
internal fun runCommand(
    scope: CoroutineScope,
    choice: MutableState<HelperCommand?>,
    sj: SJ,
    inflight: MutableState<String?>,
    lastStatus: MutableState<String?>,
    lastCommand: MutableState<String?>,
    lastError: MutableState<String?>,
    onChanged: suspend () -> Unit,
    command: HelperCommand,
) {
    // The chosen command is cleared right away, before the coroutine starts, so the chooser resets
    // even while the request is still pending.
    setCommand(choice, null)
    scope.launch {
        setInflight(inflight, command.id)
        setLastStatus(lastStatus, null)
        setLastCommand(lastCommand, null)
        setLastError(lastError, null)
        val deviceId = sj["id"].str
        val (status, body) =
            SettingsHTTP.probe(
                "POST", "/api/helper/commands",
                mapOf("deviceId" to deviceId, "command" to command.id),
            )
        // A status of 0 is taken to mean no HTTP response came back, so there is no body to read
        // an error from.
        if (status == 0) {
            setInflight(inflight, null)
            SettingsToaster.error("Could not reach the server.")
            return@launch
        }
        val queuedId = body["command"]["id"].text
        // Both a 2xx status and a returned command id are needed, because the id is what the
        // polling loop matches on.
        if (status !in 200..299 || queuedId == null) {
            setInflight(inflight, null)
            SettingsToaster.error(body["error"].text ?: "Could not send that to your PC.")
            return@launch
        }
        // Poll for the command's outcome: up to 48 reads, 2.5 s apart.
        repeat(48) {
            // The wait comes before each read, so the first check happens 2.5 s after queuing; 48
            // rounds × 2.5 s is about two minutes in total.
            delay(2500)
            // A null fetch or a missing entry just uses up that round; polling continues.
            val fetched = SettingsHTTP.tryGet("/api/helper/commands?deviceId=" + SettingsHTTP.q(deviceId))
            val done = fetched?.get("commands")?.array
                ?.firstOrNull { it["id"].str == queuedId }
            if (done != null) {
                val resolved = done["status"].str
                // Any other status keeps polling.
                if (resolved in setOf("done", "failed", "expired")) {
                    setInflight(inflight, null)
                    setLastCommand(lastCommand, done["command"].string)
                    setLastStatus(lastStatus, resolved)
                    setLastError(lastError, done["error"].text)
                    // onChanged runs after the state is filled and before the toast or haptic.
                    onChanged()
                    when (resolved) {
                        "failed" -> SettingsToaster.error(done["error"].text ?: "That did not work.")
                        "expired" -> SettingsToaster.error("Your PC did not pick that up. Is the helper still running?")
                        else -> Haptic.success()
                    }
                    return@launch
                }
            }
        }
        // This is reached only after all 48 rounds pass without a final status.
        setInflight(inflight, null)
        SettingsToaster.error("Gave up waiting for your PC.")
    }
}
