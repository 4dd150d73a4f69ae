/*
 * Reloads the store, then refreshes its counts, waiting for each in turn.
 */
package company.thetool.everything.features.records

class ReloadAndRefreshAction(private val store: RecordListStore) {
    suspend fun run() {
        store.reload()
        store.refreshCounts()
    }
}
