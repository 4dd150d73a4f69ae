/*
 * Counts workspace bus events by raising a Compose int state, so anything reading that state
 * recomposes on each event.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableIntState

import company.thetool.everything.data.WorkspaceBusEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * The event's content is ignored; only how many events have arrived matters.
 */
internal class BusTickCollector(
    private val busTick: MutableIntState,
) : FlowCollector<WorkspaceBusEvent> {
    override suspend fun emit(value: WorkspaceBusEvent) {
        busTick.intValue++
    }
}
