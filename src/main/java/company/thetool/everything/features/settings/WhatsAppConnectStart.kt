/*
 * Starts a WhatsApp connection with a POST, then polls its status every two seconds in a job kept
 * in pollingDelegate, which WhatsAppPollingDisposer cancels. Each poll writes the status to
 * overrideDelegate and any QR bitmap to qrDelegate. Polling stops on connected, logged_out, none
 * or failed, or after two minutes.
 */
package company.thetool.everything.features.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun whatsAppConnectStart(
    scope: CoroutineScope,
    connectingDelegate: MutableState<Boolean>,
    pollingDelegate: MutableState<Job?>,
    overrideDelegate: MutableState<String?>,
    qrDelegate: MutableState<Bitmap?>
) {
    connectingDelegate.value = true
    val (status, _) = SettingsHTTP.probe("POST", "/api/whatsapp/connect")
    // A status of 0 is treated as a failed request, so no poll loop starts.
    if (status == 0) {
        SettingsToaster.error("Failed to start WhatsApp connection")
        connectingDelegate.value = false
        return
    }
    // Cancels any earlier loop so that only one loop writes to these states.
    pollingDelegate.value?.cancel()
    pollingDelegate.value = scope.launch {
        val startedAt = System.currentTimeMillis()
        while (true) {
            delay(2000)
            val reply = SettingsHTTP.tryGet("/api/whatsapp/connect")
            reply?.let {
                // A missing status becomes none, which ends polling below.
                val state = it.get("status").text ?: "none"
                overrideDelegate.value = state
                if (state == "connected") {
                    qrDelegate.value = null
                    connectingDelegate.value = false
                    SettingsToaster.success("WhatsApp connected")
                    // This is launched in scope rather than inside the poll job, so neither the
                    // return@launch below nor a later cancel of pollingDelegate stops the delayed
                    // sync.
                    scope.launch {
                        delay(15000)
                        val (_, syncReply) = SettingsHTTP.probe("POST", "/api/whatsapp/sync", emptyMap())
                        if (syncReply.get("status").string == "syncing" || syncReply.get("status").string == "resyncing") {
                            SettingsToaster.success("Message sync in progress. Tap \"Sync Messages\" in a minute.")
                        } else {
                            whatsAppSyncToast(syncReply, false)
                        }
                    }
                    return@launch
                }
                if (state == "qr") {
                    it.get("qr").text?.let { code -> qrDelegate.value = msQRImage(code) }
                    // The QR state keeps polling but clears the connecting flag.
                    connectingDelegate.value = false
                } else if (state in setOf("logged_out", "none", "failed")) {
                    connectingDelegate.value = false
                    if (state == "failed") {
                        SettingsToaster.error("WhatsApp connection failed. Please try again.")
                    }
                    return@launch
                }
            }
            // Give up polling after two minutes.
            if (System.currentTimeMillis() - startedAt >= 120000) {
                connectingDelegate.value = false
                return@launch
            }
        }
    }
}
