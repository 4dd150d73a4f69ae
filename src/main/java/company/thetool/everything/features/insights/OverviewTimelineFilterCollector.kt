package company.thetool.everything.features.insights

import kotlinx.coroutines.flow.FlowCollector

// Forwards only positive values to the downstream collector.
private class OverviewTimelineFilterCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Int> {
    /**
     * Zero counts as non-positive and is dropped, as negatives are.
     */
    override suspend fun emit(value: Int) { if (value > 0) downstream.emit(value) }
}
