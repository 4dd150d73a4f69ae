/*
 * Receives snapshots of the first visible index, its offset and the last visible index. When a
 * user scroll is in progress and no restore is waiting, it calls onRecut and saves the index that
 * keeps the same day on screen.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

// Shifts the day window by a week when a user scroll reaches either end of the list.
internal class MtgTimeGridRecutCollector(
    private val hState: LazyListState,
    private val days: List<LocalDate>,
    private val onRecut: (Int) -> Unit,
    private val pendingScroll: MutableState<Pair<Int, Int>?>
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (first, offset, lastEnd) = value
        // The null check blocks a second recut until the previous saved position has been applied.
        if (hState.isScrollInProgress && pendingScroll.value == null) {
            // For example, with 21 days, last visible 20 and first 14, it saves index 7 and shifts
            // forward by 7.
            if (lastEnd >= days.size - 1 && first > 7) {
                pendingScroll.value = first - 7 to offset
                onRecut(7)
            } else if (first == 0 && offset == 0) {
                pendingScroll.value = first + 7 to offset
                onRecut(-7)
            }
        }
    }
}
