package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement

internal suspend fun ContractsListStore.deleteDocument(doc: JsonElement, id: String) {
    try {
        // Remove the stored file too.
        val filePath = J(doc)["file_path"].text
        // If storage removal throws, the document row is not deleted.
        if (filePath != null) CAPI.storageRemove("documents", listOf(filePath))
        CAPI.delete("documents", id)
        load()
    } catch (e: Exception) {
        CToasts.show("Failed to delete document", true)
    }
    // Cleared after success and caught failure alike.
    pendingDeletes = pendingDeletes - id
}

/** Deletes a draft once its undo window has passed. */
internal suspend fun deleteDraft(doc: J, id: String, store: ContractsListStore) = store.deleteDocument(doc.json, id)

/** Deletes a sent document at once, with its stored file. */
internal suspend fun deleteSentDocument(id: String, store: ContractsListStore) =
    store.deleteDocument(store.docs?.firstOrNull { it["id"].text == id }?.json ?: kotlinx.serialization.json.JsonNull, id)
