/*
 * Posts the invite emails with the chosen role and summarizes the per-address results in a success
 * toast, then notifies the caller and closes the sheet. Any exception shows an error toast
 * instead.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun sendInvites(all: List<String>, onInvited: () -> Unit, onDismiss: () -> Unit, sending: MutableState<Boolean>, role: MutableState<String>, emails: MutableState<List<String>>, input: MutableState<String>) {
    setInviteSheetSending(sending, true)
    try {
        val body = mapOf("emails" to all, "role" to getInviteSheetRole(role))
        val data: SJ = SettingsHTTP.post("/api/workspace/invite", body)
        val results = data["results"].array
        val messages = mutableListOf<String>()
        // Results are matched by their status string, and other statuses are not reported.
        fun count(status: String): Int = results.count { it["status"].string == status }
        val invited = count("invited")
        // For example, 1 gives "1 invitation sent" and 3 gives "3 invitations sent", so a joined
        // toast reads "3 invitations sent, 1 already invited".
        if (invited > 0) messages.add("$invited invitation${if (invited > 1) "s" else ""} sent")
        val already = count("already_member")
        if (already > 0) messages.add("$already already a member")
        val alreadyInvited = count("already_invited")
        if (alreadyInvited > 0) messages.add("$alreadyInvited already invited")
        if (messages.isNotEmpty()) SettingsToaster.success(messages.joinToString(", "))
        onInvited()
        onDismiss()
    } catch (error: Exception) {
        SettingsToaster.error(error, "Failed to send invitations")
    }
    // Reached after success or a caught exception, so the sending flag clears either way.
    setInviteSheetSending(sending, false)
}
