/*
 * Edits the meeting's start time of day on the start's current date, then moves the end so the
 * meeting keeps its length, with a floor of 15 minutes.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import java.time.Instant

internal class MtgStartTimeField(
    private val start: MutableState<Instant>,
    private val end: MutableState<Instant>,
) {

    @Composable
    operator fun RowScope.invoke() {
        // Example: start 10:00 and end 10:05 give a 5-minute length, which is raised to 15, so
        // picking 14:20 yields 14:20 to 14:35; a 60-minute meeting moved to 14:20 ends at 15:20.
        // Hour and minute come from the pick, and the date comes from the old start in
        // MtgDate.zone.
        BrandDatePicker(
            value = start.value.local(),
            onValueChange = { picked ->
                val gap = java.time.Duration.ofMinutes(15)
                val duration = maxOf(gap, java.time.Duration.between(start.value, end.value))
                val oldLocal = MtgDate.local(start.value)
                val newStart = oldLocal.toLocalDate()
                    .atTime(picked.hour, picked.minute)
                    .atZone(MtgDate.zone).toInstant()
                start.value = newStart
                end.value = newStart.plus(duration)
            },
            label = "Start",
            parts = DateParts.Time,
            enabled = true,
        )
    }
}
