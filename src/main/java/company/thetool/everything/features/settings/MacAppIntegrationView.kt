/*
 * Renders the settings card for paired desktop-app computers, keeping its data in remembered
 * states that are passed into the load, reconnect and disconnect helpers. The device list is
 * loaded once on first composition and reloaded every 10 seconds while any device reports a Claude
 * CLI status of auth_required or missing. A skeleton stands in for the body until loading
 * finishes. Choosing disconnect only records a target, and the confirm alert then calls
 * disconnectMacApp.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun MacAppIntegrationView() {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<MSDeviceItem>>(emptyList()) }
    val addingAnother = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val lastCount = remember { mutableStateOf<Int?>(null) }
    val revokeTarget = remember { mutableStateOf<SJ?>(null) }
    // Keyed on Unit, so it runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { loadMacAppDevices(lastCount, items, addingAnother, loaded) }

    val poll = macAppItems(items).any {
        it.device.get("claude_cli_status").str in setOf("auth_required", "missing")
    }
    // Reload every 10 seconds while a device still needs its Claude CLI set up.
    LaunchedEffect(poll) {
        // poll is a captured value that never changes inside one run, so the loop stops only when
        // a new poll value restarts the effect or the view leaves composition and the coroutine is
        // cancelled.
        while (poll) {
            delay(10_000)
            loadMacAppDevices(lastCount, items, addingAnother, loaded)
        }
    }
    // Setup steps show when no computer is paired yet, or when the user asked to add another.
    val showSetup = macAppItems(items).isEmpty() || macAppAddingAnother(addingAnother)

    MSCard(
        "Everything desktop app",
        SG.laptop,
        statusDot = if (macAppLoaded(loaded)) MSDevices.dot(macAppItems(items)) else null,
    ) {
        if (!macAppLoaded(loaded)) {
            MSBodySkeleton(3)
        } else {
            MSText("Mac and Windows. Runs the assistant, dictation and meeting recording on your own computer, and iMessage on a Mac.")
            if (macAppItems(items).isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (item in macAppItems(items)) {
                        MSDeviceShell(
                            device = item.device,
                            health = item.health,
                            isDesktop = false,
                            onDisconnect = { setMacAppRevokeTarget(revokeTarget, item.device) },
                            onReconnect = { MacAppIntegrationViewDeviceLine(item, scope, lastCount, items, addingAnother, loaded) },
                            onDetails = { MacAppIntegrationViewPowerLine(item, lastCount, items, addingAnother, loaded) },
                        )
                    }
                }
            }
            if (showSetup) {
                // With no devices the steps stand alone; otherwise they sit in a panel under the
                // list.
                if (macAppItems(items).isEmpty()) HelperSetupSteps(false) else MSPanel { HelperSetupSteps(false) }
            }
            SettingsFlow(verticalSpacing = 16.dp, lineSpacing = 6.dp) {
                MacAppIntegrationViewFooter(showSetup, addingAnother)
            }
        }
    }
    // The alert stays open while a revoke target is set, and dismissing it clears the target.
    SettingsAlert(
        open = macAppRevokeTarget(revokeTarget) != null,
        title = "Disconnect this computer?",
        message = "The assistant, dictation and recording stop running on it until you pair it again.",
        confirmLabel = "Disconnect",
        onDismiss = { setMacAppRevokeTarget(revokeTarget, null) },
        onConfirm = { disconnectMacApp(scope, revokeTarget, lastCount, items, addingAnother, loaded) },
    )
}
