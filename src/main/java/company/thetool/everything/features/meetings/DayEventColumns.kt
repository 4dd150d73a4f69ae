/*
 * Renders the all-day band as one fixed-width column per entry of days, each stacking chips for
 * that day's all-day events taken from byDay. The class is itself a composable lambda, so an
 * instance can be passed wherever a @Composable () -> Unit slot is expected, and tapping a chip
 * hands its event to onEvent.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** The all-day band content per day column (chips for all-day events). */
internal class DayEventColumns(
    private val days: List<LocalDate>,
    private val colW: Dp,
    private val byDay: DayBuckets,
    private val store: MeetingsStore,
    private val onEvent: (MtgEvent) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        days.forEach { day ->
            Column(
                Modifier.width(colW).padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A day missing from allDayByDay still gets an empty column of width colW, so the
                // columns after it keep their horizontal position.
                byDay.allDayByDay[day]?.forEach { e ->
                    MtgEventChip(store, e, onClick = { onEvent(e) })
                }
            }
        }
    }
}
