package company.thetool.everything.features.insights

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the positive values of the upstream flow.
private class OverviewTimelineFilterFlow(private val upstream: Flow<Int>) : Flow<Int> {
    /**
     * Collection runs in the collector's coroutine, so values keep their upstream order.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { /* drop <= 0 */ if (it > 0) collector.emit(it) }
    }
}
