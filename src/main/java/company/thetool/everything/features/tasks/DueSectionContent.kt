/*
 * Shows a task's due-date controls, picking the layout by whether a repeat rule is set; the caller
 * holds hasDue, due and repeatRule and gets changes through onHasDue and onDue.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.records.RecordToggle
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Type

import java.time.LocalDateTime

@Composable
internal fun DueSectionContent(
    hasDue: Boolean,
    due: LocalDateTime,
    repeatRule: String?,
    onHasDue: (Boolean) -> Unit,
    onDue: (LocalDateTime) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // With a repeat rule the toggle is skipped and hasDue is never read, so the time picker always
    // shows whatever due holds.
    if (repeatRule == null) {
        // The label shows the formatted due value only while the toggle is on, and a prompt
        // otherwise.
        RecordToggle(
            label = if (hasDue) Type.dueLabel(due) else "Pick a date & time",
            checked = hasDue,
            onToggle = { onHasDue(it) },
        )
        if (hasDue) {
            BrandDatePicker(
                value = due,
                onValueChange = onDue,
                outlined = true,
            )
        }
    } else {
        // A repeating task only needs the time of day.
        BrandDatePicker(
            value = due,
            onValueChange = onDue,
            fieldName = "Time of day",
            parts = DateParts.Time,
        )
    }

}
