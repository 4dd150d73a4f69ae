/*
 * Renders three Slack action buttons that share the caller's state holders: Sync and Disconnect
 * launch suspend calls in the given scope and show busy from their flags, while Notification Rules
 * only opens the sheet.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SlackIntegrationButtons(
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    rulesOpen: MutableState<Boolean>,
    disconnecting: MutableState<Boolean>,
    status: MutableState<SJ?>,
) {
    // Busy comes from the syncing flag, which syncSlackMessages sets before its POST and clears
    // afterwards.
    MSButton(
        text = "Sync Messages",
        icon = Icon.refresh.asset,
        kind = SettingsButtonKind.Outline,
        busy = slackSyncing(syncing),
        onClick = { scope.launch { syncSlackMessages(syncing) } },
    )
    // Has no busy state, since it only sets rulesOpen to true.
    MSButton(
        text = "Notification Rules",
        icon = Icon.bell.asset,
        kind = SettingsButtonKind.Outline,
        onClick = { setSlackRulesOpen(rulesOpen, true) },
    )
    // disconnectSlack also writes status, so the caller sees connected false after a 2xx reply.
    MSButton(
        text = "Disconnect",
        icon = SG.unplug,
        kind = SettingsButtonKind.Destructive,
        busy = slackDisconnecting(disconnecting),
        onClick = { scope.launch { disconnectSlack(disconnecting, status) } },
    )
}
