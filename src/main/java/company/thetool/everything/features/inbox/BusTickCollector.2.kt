/*
 * Turns each workspace bus event into an increment of a shared Compose int state.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableIntState
import company.thetool.everything.data.WorkspaceBusEvent
import kotlinx.coroutines.flow.FlowCollector

internal class BusTickCollector(
    private val busTick: MutableIntState,
) : FlowCollector<WorkspaceBusEvent> {
    public override suspend fun emit(value: WorkspaceBusEvent) {
        // The event's contents are ignored, so only the number of arrivals counts.
        busTick.intValue++
    }
}
