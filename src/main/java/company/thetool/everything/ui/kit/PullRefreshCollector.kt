package company.thetool.everything.ui.kit

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Collector for the pull-refresh progress flow: selection ticks while pulling, a medium haptic at the tip. */
internal class PullRefreshCollector(
    private val refreshing: MutableState<Boolean>,
    private val lastTick: MutableFloatState,
) : FlowCollector<Float> {

    override suspend fun emit(value: Float) {
        if (refreshing.value) return

        // Spacing between ticks: tightens from 11% to 4% across the pull.
        val gap = 0.11f - value.coerceIn(0f, 1f) * 0.07f

        // Re-arm the cursor once the pull drops back by more than one gap,
        // so a new climb ticks again instead of staying blocked at 1.0.
        if (value < lastTick.floatValue - gap) lastTick.floatValue = value

        // The medium haptic fires once per climb, because lastTick stays at 1 until the pull drops
        // more than one gap below it. At value 0.5 the gap is 0.075.
        if (value >= 1f && lastTick.floatValue < 1f) {
            Haptic.medium()
            lastTick.floatValue = 1f
        } else if (value - lastTick.floatValue >= gap && value < 1f) {
            Haptic.selection()
            lastTick.floatValue = value
        }
        // Full release resets the cursor, so the next pull ticks from zero.
        if (value == 0f) lastTick.floatValue = 0f
    }
}
