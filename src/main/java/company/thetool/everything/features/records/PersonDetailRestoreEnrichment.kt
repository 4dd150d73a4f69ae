/*
 * Asks the records service to restore the contact's enrichment snapshot, then toasts, clears the
 * undo value and reloads the model; any exception from these steps becomes an error toast.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonElement

/** `onRestoreEnrichment` — restores the enrichment snapshot and reloads the record. */
suspend fun personDetailRestoreEnrichment(
  id: String,
  model: RecordDetailModel,
  undoable: MutableState<JsonElement?>,
) {
  try {
    RecordsService.post("/api/contacts/$id/enrichment-snapshot/restore")
    Toasts.show("Enrichment undone")
    // Reached only after the post succeeds, so a failed restore leaves the undo value set.
    undoable.value = null
    model.load()
  } catch (e: Exception) {
    e.toastError("Could not undo the enrichment.")
  }
}
