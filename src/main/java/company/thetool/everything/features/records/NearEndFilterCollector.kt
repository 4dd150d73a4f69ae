package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class NearEndFilterCollector(
    private val collector: FlowCollector<Int>,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    /**
     * With 20 items, indices 16 and up pass; with four or fewer items, every index passes.
     */
    override suspend fun emit(value: Int) {
        // Only pass on indices within the last four items of the list.
        if (value >= listState.layoutInfo.totalItemsCount - 4) {
            collector.emit(value)
        }
    }
}
