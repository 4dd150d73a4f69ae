/*
 * Renders two outline buttons for a connected mail provider. One reopens the integrations web flow
 * to add a mailbox. The other posts a provider-specific sync request, then reloads the mailbox
 * state. The caller owns the syncing, status, prefs and loaded states; the sync button writes all
 * four, the last three through loadMailboxes, and shows syncing as its spinner.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Adds another mailbox via the web flow, or triggers a sync and reloads the mailbox state. */
@Composable
internal fun AddAndSyncMailboxButtons(
    provider: MailProvider,
    nav: AppNav,
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    status: MutableState<JsonNode?>,
    prefs: MutableState<JsonNode?>,
    loaded: MutableState<Boolean>,
) {
    SettingsButton(
        "Add mailbox",
        icon = if (provider == MailProvider.Gmail) SettingsIconSet.brandGmail else null,
        kind = SettingsButtonKind.Outline,
        onClick =
            remember(nav, provider) {
                { integrationsWebFlow(nav, provider.raw) }
            },
    )
    SettingsButton(
        "Sync now",
        kind = SettingsButtonKind.Outline,
        loading = syncing.value,
        onClick =
            remember(scope, provider) {
                {
                    scope.launch {
                        // Set before the request so the button shows loading for the whole
                        // post-then-reload sequence.
                        syncing.value = true
                        try {
                            SettingsHTTP.post(
                                if (provider == MailProvider.Gmail) {
                                    "/api/gmail/sync"
                                } else {
                                    "/api/outlook/sync"
                                },
                                null,
                            )
                            // The reload runs before the success toast, so a reload failure also
                            // lands in the catch and shows Sync failed even after the post went
                            // through.
                            loadMailboxes(provider, status, prefs, loaded)
                            SettingsToaster.success(
                                if (provider == MailProvider.Gmail) {
                                    "Emails synced"
                                } else {
                                    "Outlook sync started"
                                },
                            )
                        } catch (_: Exception) {
                            SettingsToaster.error("Sync failed")
                        }
                        // Cleared after either outcome.
                        syncing.value = false
                    }
                }
            },
    )
}
