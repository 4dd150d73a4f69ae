package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts

import kotlinx.serialization.json.JsonObject

/** Persist the current filters as a named view, then refresh the list. */
internal suspend fun saveView(
  name: String,
  filters: Map<String, Any>,
  views: MutableState<List<JsonObject>>,
) {
  // The views are reloaded only after a successful post; a failure leaves them unchanged and shows
  // an error toast.
  runCatching { Api.postJson("/api/gmail/views", mapOf("name" to name, "filters" to filters)) }
    .onSuccess { Toasts.show("View saved"); loadViews(views) }
    .onFailure { Toasts.error("Couldn't save the view") }
}
