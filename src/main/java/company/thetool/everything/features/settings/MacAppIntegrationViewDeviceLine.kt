/*
 * Shows one computer's Claude command-line status and, on request, sends it an install or login
 * request, then reloads the shared device list state.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MacAppIntegrationViewDeviceLine(
    item: MSDeviceItem,
    scope: CoroutineScope,
    lastCount: MutableState<Int?>,
    items: MutableState<List<MSDeviceItem>>,
    addingAnother: MutableState<Boolean>,
    loaded: MutableState<Boolean>
) {
    ClaudeCodeLine(
        sj = item.device,
        health = item.health,
        onRequest = remember(item, scope) { {
            // A status of "missing" picks install; any other value, absent included, picks login.
            val install = item.device["claude_cli_status"].string == "missing"
            scope.launch {
                MSDevices.request(item.device, if (install) "install" else "login", "anthropic")
                // Reload runs only after the request returns, so the list shows the new status.
                macAppIntegrationViewLoad(lastCount, items, addingAnother, loaded)
            }
            Unit
        } },
    )

}
