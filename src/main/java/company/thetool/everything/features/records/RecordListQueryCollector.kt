/*
 * Reloads the store on each emitted query.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class RecordListQueryCollector(private val store: RecordListStore) : FlowCollector<RecordListQuery> {
    override suspend fun emit(value: RecordListQuery) {
        // With rows already shown, waits 250 ms first; an empty list reloads at once.
        if (store.rows.isNotEmpty()) delay(250)
        store.reload()
    }
}
