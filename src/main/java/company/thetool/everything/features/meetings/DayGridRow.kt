/*
 * Lays out every day side by side in columns of equal weight that fill the available width. Each
 * column has a 60 dp header and a body holding the hour grid, that day's events and, when ghost is
 * set, a ghost chip. Dropping an event passes its id and date to onDropGhost, tapping an event
 * goes to onOpenEvent, and taps on empty slots do nothing.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

@Composable
private fun DayGridRow(
    store: MeetingsStore,
    days: List<LocalDate>,
    mode: MeetingsStore.Mode,
    eventsByDay: List<List<MtgEvent>>,
    showWeather: Boolean,
    anchorTime: Instant?,
    weather: Pair<WeatherDailyEntity?, WeatherHourForecast?>?,
    ghost: String?,
    slotHeight: Float,
    onMoveGhost: (Instant?) -> Unit,
    onDropGhost: (String, LocalDate) -> Unit,
    onOpenEvent: (MtgEvent) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth is in pixels, so colW is the pixel width of one day, for example 1080 / 7 ≈
        // 154.3.
        val totalW = constraints.maxWidth.toFloat()
        // With an empty days list this float division is not finite, but the loop below then draws
        // no columns.
        val colW = totalW / days.size
        Row(Modifier.fillMaxSize()) {
            days.forEachIndexed { idx, ld ->
                val items = eventsByDay[idx]
                Column(Modifier.weight(1f).fillMaxSize()) {
                    Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                        // The flag is false only for the final index of eventsByDay.
                        DayHeaderCell(ld, anchorTime, weather?.first, weather?.second, idx < eventsByDay.size - 1)
                    }
                    Box(Modifier.fillMaxSize()) {
                        MultiHourGrid(slotHeight, items, anchorTime, ld, onMoveGhost,
                            onClickEmpty = { _, _ -> },
                            onDropEvent = { id, time, _ -> onDropGhost(id, time.toLocalDate()) })
                        MultiStackedEvents(store, items, slotHeight, colW, mode, { onOpenEvent(it) })
                        if (ghost != null) {
                            MultiGhostChip(store, slotHeight, { onMoveGhost(it) })
                        }
                    }
                }
            }
        }
    }
}
