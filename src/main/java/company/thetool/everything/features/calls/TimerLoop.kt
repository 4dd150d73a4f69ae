package company.thetool.everything.features.calls

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class TimerLoop {
    /** Refreshes the elapsed call time in the state once per second. */
    suspend fun execute() {
        while (true) {
            // Recomputed from startedAt each tick, so delay drift never accumulates; 61 500 ms
            // gives 61.
            CallEngine._state.update { it.copy(duration = ((System.currentTimeMillis() - CallEngine.startedAt) / 1000).toInt()) }
            delay(1000)
        }
    }
}
