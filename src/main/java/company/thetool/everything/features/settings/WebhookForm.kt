/*
 * Renders the webhook creation form: channel and preset menus, a secret field for presets that
 * need one, and create and cancel buttons. The form's inputs live in caller-owned states;
 * createWebhook reads them and clears them on success, running in the caller's scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.WebhookForm(
  model: AppsModel,
  channelId: MutableState<String>,
  preset: MutableState<String>,
  vendorSecret: MutableState<String>,
  scope: CoroutineScope,
  installId: String,
  fresh: MutableState<Pair<String, String?>?>,
  adding: MutableState<Boolean>,
) {
  val channels = model.channelOptions

  MenuField("Channel", channels, channelId.value) { channelId.value = it }
  MenuField("Payload format", appsPresets, preset.value) { preset.value = it }

  // The secret field shows only for presets that need one; the label and placeholder use Stripe
  // wording for "stripe" and GitHub wording for any other such preset.
  if (preset.value.presetNeedsSecret()) {
    SettingsField(
      "Signing secret from ${if (preset.value == "stripe") "Stripe" else "GitHub"}",
      vendorSecret.value,
      onValueChange = { vendorSecret.value = it },
      placeholder = if (preset.value == "stripe") "whsec_…" else "Your webhook secret",
      isSecure = true,
    )
  }

  Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    SettingsButton("Create webhook", busy = model.busy, onClick = {
      if (channelId.value.isEmpty()) {
        SettingsToaster.error("Pick a channel"); return@SettingsButton
      }
      scope.launch {
        createWebhook(model, installId, channelId, preset, vendorSecret, fresh, adding)
      }
    })
    // Cancel only hides the form, so typed values stay in their states.
    SettingsButton("Cancel", kind = SettingsButtonKind.Ghost, onClick = { adding.value = false })
  }
}
