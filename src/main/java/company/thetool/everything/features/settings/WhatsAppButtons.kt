/*
 * Draws two buttons, and each click launches a fresh one-shot job on the given scope. Sync gets
 * only the syncing flag. Disconnect also gets the polling job, the override text and the QR
 * bitmap, which it resets. Each button's spinner follows the flag its job sets and clears.
 */
package company.thetool.everything.features.settings

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The WhatsApp "Sync Messages" and "Disconnect" buttons. */
internal class WhatsAppButtons(
    private val scope: CoroutineScope,
    private val syncing: MutableState<Boolean>,
    private val disconnecting: MutableState<Boolean>,
    private val polling: MutableState<Job?>,
    private val override: MutableState<String>,
    private val qr: MutableState<Bitmap?>,
) {
    @Composable
    operator fun invoke() {
        MSButton(
            "Sync Messages",
            Icon.refresh.asset,
            SettingsButtonKind.Outline,
            loading = syncing.value,
            onClick = { scope.launch { WhatsAppSyncJob(syncing).invoke() } },
        )
        MSButton(
            "Disconnect",
            SettingsIconSet.unplug,
            SettingsButtonKind.Destructive,
            loading = disconnecting.value,
            onClick = { scope.launch { WhatsAppDisconnectJob(disconnecting, polling, override, qr).invoke() } },
        )
    }

}
