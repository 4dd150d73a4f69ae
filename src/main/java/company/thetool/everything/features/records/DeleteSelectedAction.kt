/*
 * Deletes the store's selected records in one bulk service call, then updates the store; any
 * exception shows an error toast.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Toasts

class DeleteSelectedAction(private val store: RecordListStore, private val entity: RecordEntity) {
    suspend fun run() {
        val ids = store.selected
        try {
            RecordsService.bulk(entity, ids.toList(), "delete")
            // Runs only after the bulk call returns, so a failure keeps the rows and the
            // selection.
            store.remove(ids)
            store.endSelection()
            Toasts.show("Deleted ${countNoun(ids.size, entity)}")
            store.refreshCounts()
        } catch (_: Exception) {
            Toasts.error(
                if (entity == RecordEntity.Person) "Failed to delete selected people"
                else "Failed to delete selected companies",
            )
        }
    }
}
