/*
 * Asks the store to load more for each emitted index, ignoring its value.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.flow.FlowCollector

class LoadMoreCollector(private val store: RecordListStore) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        store.loadMore()
    }
}
