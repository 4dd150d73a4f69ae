/*
 * Restarts the integrations web flow for the given provider from inside a banner Column. The
 * ColumnScope receiver limits it to column content. The remembered click handler is rebuilt only
 * when nav or provider changes, and the label stays fixed whatever the provider.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

/** Banner button that restarts the provider's web sign-in flow. */
@Composable
internal fun ColumnScope.ReconnectOutlookButton(
    nav: AppNav,
    provider: MailProvider,
) {
    SettingsButton(
        "Reconnect Outlook",
        kind = SettingsButtonKind.Outline,
        modifier = Modifier.padding(top = 2.dp),
        onClick =
            remember(nav, provider) {
                { integrationsWebFlow(nav, provider.raw) }
            },
    )
}
