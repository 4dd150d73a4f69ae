package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

// Undoes the last enrichment: restores the stored enrichment snapshot, clears the
// undo state and reloads the record. Any failure is shown as a toast.
suspend fun undoEnrichment(id: String, model: RecordDetailModel, undoable: MutableState<JsonElement?>) {
    try {
        RecordsService.post("/api/companies/$id/enrichment-snapshot/restore")
        // Cleared only after the restore call returns, so a failed restore leaves the undo state
        // set.
        undoable.value = null
        model.load()
    } catch (e: Exception) {
        toastError(e, "Could not undo the enrichment.")
    }
}
