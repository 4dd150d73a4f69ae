/*
 * Shows the connect button for a disconnected provider, with the Gmail brand icon only for Gmail.
 * For Outlook it adds a ghost button that only sets adminConsentOpen to true; whatever reads that
 * state shows the dialog.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav

/**
 * Starts the provider's web sign-in flow; for Outlook a second button
 * opens the admin-consent dialog instead.
 */
@Composable
internal fun ConnectMailboxButtons(
    provider: MailProvider,
    nav: AppNav,
    adminConsentOpen: MutableState<Boolean>,
) {
    SettingsButton(
        provider.connectLabel,
        icon = if (provider == MailProvider.Gmail) SettingsIconSet.brandGmail else null,
        onClick =
            remember(nav, provider) {
                { integrationsWebFlow(nav, provider.raw) }
            },
    )
    // Only Outlook offers the admin-consent path.
    if (provider == MailProvider.Outlook) {
        SettingsButton(
            "Ask your IT admin",
            kind = SettingsButtonKind.Ghost,
            onClick = remember { { adminConsentOpen.value = true } },
        )
    }
}
