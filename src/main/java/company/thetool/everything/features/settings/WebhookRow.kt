/*
 * Renders one webhook entry in the settings screen as a ColumnScope extension, so its parts stack
 * in the caller's column. It shows a channel picker and a preset and usage caption, then a delete
 * button, the webhook URL in a copy field and, for Stripe hooks only, a routes editor. Channel
 * changes and deletion are sent through model.call in the caller's coroutine scope, keyed by
 * installId and the webhook id.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.WebhookRow(
    hook: SJ,
    id: String,
    model: AppsModel,
    scope: CoroutineScope,
    installId: String,
    usage: String,
) {
    // Top alignment keeps the delete button level with the channel menu rather than centred
    // against the menu and caption.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The menu value comes straight from hook with no local state, so the shown channel
            // changes only when a new hook is passed in.
            SettingsMenu(
                options = model.channelOptions,
                value = hook["channelId"].str,
                choose = "Choose a channel",
                onSelect = { cid ->
                    // Only patch when a real, different channel was picked
                    if (cid.isNotEmpty() && cid != hook["channelId"].str) {
                        // Only channelId is sent, so the PATCH leaves the other webhook fields
                        // alone.
                        scope.launch { model.call(installId, "/webhooks/$id", "PATCH", mapOf("channelId" to cid)) }
                    }
                },
            )
            Text("${presetLabel(hook["preset"].str)} · $usage", style = Type.sans(12.sp, color = Palette.secondary))
        }
        // Taps are ignored while model.busy is true, and the DELETE is sent with no confirmation
        // step.
        Box(
            Modifier.size(30.dp)
                .tap(enabled = !model.busy) { scope.launch { model.call(installId, "/webhooks/$id", "DELETE") } }
                .semanticsLabel("Delete webhook"),
            contentAlignment = Alignment.Center,
        ) {
            IconView(Icon.trash, 14.dp, color = Palette.secondary)
        }
    }
    AppsCopyField(hook["url"].str)
    // Other presets get no routes editor.
    if (hook["preset"].string == "stripe") {
        RoutesEditor(webhook = hook, installId = installId, model = model)
    }
}
