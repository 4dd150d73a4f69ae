/*
 * Sends the disconnect request while the disconnecting flag is raised. It then shows an error
 * toast, or on success resets the connection state and shows a success toast.
 */
package company.thetool.everything.features.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Drops the session (POST /api/whatsapp/disconnect); on success stops polling and clears the QR. */
internal class WhatsAppDisconnectJob(
    private val disconnecting: MutableState<Boolean>,
    private val polling: MutableState<Job?>,
    private val override: MutableState<String>,
    private val qr: MutableState<Bitmap?>,
) {
    suspend operator fun invoke() {
        disconnecting.value = true
        // Only a status code of 0 from probe counts as failure, and any other code takes the
        // success branch.
        if (SettingsHTTP.probe("POST", "/api/whatsapp/disconnect").first == 0) SettingsToaster.error("Failed to disconnect WhatsApp")
        else {
            polling.value?.cancel()
            override.value = "none"
            qr.value = null
            SettingsToaster.success("WhatsApp disconnected")
        }
        disconnecting.value = false
    }
}
