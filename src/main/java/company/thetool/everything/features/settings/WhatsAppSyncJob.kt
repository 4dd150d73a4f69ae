package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Posts to /api/whatsapp/sync with syncing set while it runs; a failure shows an error toast. */
internal class WhatsAppSyncJob(
    private val syncing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        syncing.value = true
        val (code, j) = SettingsHTTP.probe("POST", "/api/whatsapp/sync", emptyMap())
        // Only code 0 counts as a failure; any other status code goes to whatsAppSyncToast.
        if (code == 0) SettingsToaster.error("Failed to sync WhatsApp messages")
        else {
            whatsAppSyncToast(j, success = true)
        }
        // syncing is reset after either branch.
        syncing.value = false
    }
}

/**
 * Tells the result of a WhatsApp sync: its error, else the number of messages it brought in. With
 * [success] false (the quiet sync after connecting) a reply without a count says nothing.
 */
internal fun whatsAppSyncToast(reply: SJ, success: Boolean) {
    val error = reply["error"].text
    val imported = reply["messagesImported"].int
    when {
        error != null -> SettingsToaster.error(error)
        imported != null -> SettingsToaster.success("Synced $imported WhatsApp messages")
        success -> SettingsToaster.success("WhatsApp messages synced")
    }
}
