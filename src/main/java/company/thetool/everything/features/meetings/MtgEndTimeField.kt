/*
 * Edits only the meeting's end time of day: the picked hour and minute are placed on the start's
 * local date, and the result is written to end while start stays as it is.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import java.time.Instant

internal class MtgEndTimeField(
    private val start: MutableState<Instant>,
    private val end: MutableState<Instant>,
) {

    @Composable
    operator fun RowScope.invoke() {
        BrandDatePicker(
            value = end.value.local(),
            onValueChange = { picked ->
                val oldLocal = MtgDate.local(start.value)
                var newEnd = oldLocal.toLocalDate()
                    .atTime(picked.hour, picked.minute)
                    .atZone(MtgDate.zone).toInstant()
                if (newEnd <= start.value) {
                    // An end at or before the start is read as falling on the next day. For
                    // example, start 23:00 and a pick of 00:30 gives 00:30 the following day, and
                    // picking exactly the start time gives a 24-hour meeting.
                    newEnd = newEnd.plus(1, java.time.temporal.ChronoUnit.DAYS)
                }
                end.value = newEnd
            },
            label = "End",
            parts = DateParts.Time,
            enabled = true,
        )
    }
}
