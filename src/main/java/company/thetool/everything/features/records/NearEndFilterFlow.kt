/*
 * Wraps an index flow so each collector sees only indices near the list's end, checked against the
 * current item count at emit time.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NearEndFilterFlow(
    private val flow: Flow<Int>,
    private val listState: LazyListState,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(NearEndFilterCollector(collector, listState))
    }
}
