/*
 * Builds a PATCH body from the editor's field map, nesting the six address fields under "address",
 * and sends it. On a 2xx status it confirms, hands the body to onSaved and then closes the editor;
 * otherwise the editor stays open and shows an error.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun billingDetailsSave(
  onSaved: (SJ) -> Unit,
  onDismiss: () -> Unit,
  saving: MutableState<Boolean>,
  d: SnapshotStateMap<String, String>,
) {
  // Raised before the request and lowered after either branch, so observers see the save as in
  // progress for the whole call.
  saving.value = true
  // Missing keys fall back through orEmpty, so every key is always present in the body.
  val body = mapOf(
    "name" to (d["name"].orEmpty()),
    "companyName" to (d["companyName"].orEmpty()),
    "email" to (d["email"].orEmpty()),
    "phone" to (d["phone"].orEmpty()),
    "vatId" to (d["vatId"].orEmpty()),
    "address" to mapOf(
      "line1" to (d["line1"].orEmpty()),
      "line2" to (d["line2"].orEmpty()),
      "city" to (d["city"].orEmpty()),
      "state" to (d["state"].orEmpty()),
      "postal_code" to (d["postal_code"].orEmpty()),
      "country" to (d["country"].orEmpty()),
    ),
  )
  val (status, j) = SettingsHTTP.probe("PATCH", "/api/billing/customer-details", body)
  if (status in 200..299) {
    SettingsToaster.success("Saved")
    onSaved(SJ.of(body))
    onDismiss()
  } else {
    // Uses the response's "error" text when there is one, else a fixed message.
    SettingsToaster.error((j["error"].text) ?: "Failed to save")
  }
  saving.value = false
}
