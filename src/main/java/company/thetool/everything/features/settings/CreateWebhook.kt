/*
 * Posts a webhook for the chosen channel and preset, passes its URL and any signing secret to
 * fresh, then closes and resets the form.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun createWebhook(
  model: AppsModel,
  installId: String,
  channelId: MutableState<String>,
  preset: MutableState<String>,
  vendorSecret: MutableState<String>,
  fresh: MutableState<Pair<String, String?>?>,
  adding: MutableState<Boolean>,
) {

  val body = mutableMapOf("channelId" to channelId.value, "preset" to preset.value)
  // A blank or whitespace-only secret is left out of the body entirely.
  vendorSecret.value.trim().takeIf { it.isNotEmpty() }?.let { body["signingSecret"] = it }

  // A failed call returns early, so the user's input is kept.
  val sj = model.call(installId, "/webhooks", "POST", body) ?: return
  val url = sj["webhook"]["url"].text ?: return
  fresh.value = Pair(url, sj["webhook"]["signingSecret"].text)
  adding.value = false
  channelId.value = ""
  vendorSecret.value = ""
  preset.value = "auto"
}
