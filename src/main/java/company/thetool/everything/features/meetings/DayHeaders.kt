/*
 * Emits one DayHeaderCell of width colW per date in days, passing mode through and flagging a cell
 * as today only when its date equals today; being a composable lambda, an instance drops into any
 * composable slot.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import java.time.LocalDate

/** Day header row: one cell per day, flagging today. */
internal class DayHeaders(
    private val days: List<LocalDate>,
    private val mode: MeetingsStore.Mode,
    private val colW: Dp,
    private val today: LocalDate,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        days.forEach { d ->
            DayHeaderCell(
                date = d,
                mode = mode,
                width = colW,
                isToday = d == today,
            )
        }
    }
}
