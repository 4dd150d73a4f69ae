/*
 * Builds the first-party app catalog as a grid, with one card per entry in model.firstParty
 * showing icon, name, optional description and a connect button. Every button's label, spinner and
 * enabled state come from the shared model.connectingSlug, so one pending connect locks all cards.
 * Clicks are handed to AppCardAction along with the scope and the openInstall state.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope

/** First-party app catalog: a grid of app cards, each with a connect action. */
@Composable
fun ColumnScope.AppsSettingsSectionContent(
    model: AppsModel,
    scope: CoroutineScope,
    openInstall: MutableState<String?>,
) {
    Grid(model.firstParty) { app ->
        val slug = app.get("slug").str
        CardShell {
            AppIcon(app.get("name").str, app.get("iconUrl").text, app.get("accentColor").text, size = 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(app.get("name").str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                // When the description is null the whole text row is skipped; long descriptions
                // are cut to two lines with an ellipsis.
                app.get("description").text?.let {
                    Text(
                        it,
                        style = Type.sans(12.sp, color = Palette.secondary),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Example: with connectingSlug "b", card "b" reads "Connecting…" with loading, card
            // "a" reads "Connect" but is disabled; with null every button is enabled.
            SettingsButton(
                if (model.connectingSlug == slug) "Connecting…" else "Connect",
                kind = SettingsButtonKind.Outline,
                loading = model.connectingSlug == slug,
                disabled = model.connectingSlug != null,
                onClick = AppCardAction(scope, model, slug, app, openInstall),
            )
        }
    }
}
