/*
 * Sends the subject and body to the given recipients with no cc, gives haptic and toast feedback,
 * and calls close only after a successful send.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

internal suspend fun sendEmail(
    recipients: List<String>,
    close: () -> Unit,
    subject: MutableState<String>,
    body: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        InboxComposerService.composeEmail(
            to = recipients,
            cc = emptyList(),
            subject = subject.value,
            text = body.value,
        )
        Haptic.success()
        Toasts.show("Email sent")
        close()
    } catch (e: Exception) {
        Haptic.warning()
        Toasts.error(e.message ?: "Couldn't send the email")
    } finally {
        // Runs on success and failure alike, so the sending flag is cleared even when composeEmail
        // throws.
        sending.value = false
    }
}
