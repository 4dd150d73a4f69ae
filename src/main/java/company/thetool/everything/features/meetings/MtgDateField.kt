/*
 * Lets the user move the meeting to another date while keeping its start time of day and its
 * length; each pick rewrites both the start and end shared states.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import java.time.Instant

internal class MtgDateField(
    private val start: MutableState<Instant>,
    private val end: MutableState<Instant>,
) {

    @Composable
    operator fun RowScope.invoke() {
        // Example: with start 09:30 and end 10:15, picking a later date gives a start of 09:30 on
        // that date and an end 45 minutes later. Only the hour and minute of the old start are
        // reused, so its seconds are dropped, and the new time is resolved in MtgDate.zone.
        BrandDatePicker(
            value = start.value.local(),
            onValueChange = { picked ->
                // Keep the duration and the time of day; move the start to the picked date.
                val duration = java.time.Duration.between(
                    start.value,
                    end.value,
                )
                val oldLocal = MtgDate.local(start.value)
                val newStart = picked.toLocalDate()
                    .atTime(oldLocal.hour, oldLocal.minute)
                    .atZone(MtgDate.zone).toInstant()
                start.value = newStart
                end.value = newStart.plus(duration)
            },
            label = "Date",
            parts = DateParts.Date,
            enabled = true,
        )
    }
}
