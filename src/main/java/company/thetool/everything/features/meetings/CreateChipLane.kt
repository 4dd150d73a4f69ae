/*
 * Draws a single day column of width columnWidth. A 56 dp time column sits beside a 60 dp day
 * header, and below the header the hour grid, the stacked events and an optional ghost chip are
 * layered in one Box. Tapping an empty slot passes its time to onPick, and drops onto the grid are
 * ignored.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate

@Composable
private fun CreateChipLane(
    store: MeetingsStore,
    date: LocalDate,
    index: Int,
    days: List<LocalDate>,
    eventsByDay: List<List<MtgEvent>>,
    slotHeight: Float,
    columnWidth: Float,
    weather: Pair<WeatherDailyEntity?, WeatherHourForecast?>?,
    ghost: String?,
    showWeather: Boolean,
    anchorTime: Instant?,
    onPick: (Instant) -> Unit,
    onChange: (Instant?) -> Unit,
    onDismiss: (String) -> Unit
) {
    // eventsByDay must have an entry at index, or this lookup throws.
    val items = eventsByDay[index]
    Column(Modifier.width(columnWidth.dp).fillMaxHeight()) {
        Row {
            Box(Modifier.width(56.dp)) { CreateChipTimeCol(slotHeight) }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                    // The last argument is true for every day except the last one in days.
                    DayHeaderCell(date, anchorTime, weather?.first, weather?.second, index < days.size - 1)
                }
                Box(Modifier.fillMaxSize()) {
                    MultiHourGrid(slotHeight, items, anchorTime, date, onChange,
                        onClickEmpty = { _, time -> onPick(time) },
                        onDropEvent = { _, _, _ -> })
                    // Events get the column width minus the 56 dp time column, so a width of 300
                    // leaves 244.
                    MultiStackedEvents(store, items, slotHeight, columnWidth - 56f)
                    if (ghost != null) {
                        // Moving the ghost reports its time through onChange, and dismissing it
                        // passes the ghost string to onDismiss.
                        MultiGhostChip(store, slotHeight, { onChange(it) }, { onDismiss(ghost) })
                    }
                }
            }
        }
    }
}
