/*
 * Asks the backend to register the Stripe webhook and marks webhook as "configured" on success.
 * The toast wording depends on the reply's alreadyExists flag.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun setUpStripeWebhook(
    settingUpWebhook: MutableState<Boolean>,
    webhook: MutableState<String>,
) {
    settingUpWebhook.value = true
    try {
        val sj = SettingsHTTP.post("/api/stripe/webhook-setup", null)
        webhook.value = "configured"
        SettingsToaster.success(
            if (sj["alreadyExists"].isTrue()) "Real-time sync is already enabled" else "Real-time sync enabled"
        )
    } catch (e: Exception) {
        SettingsToaster.error(e, "Failed to set up webhook")
    }
    // Cleared whether the call succeeded or threw.
    settingUpWebhook.value = false
}
