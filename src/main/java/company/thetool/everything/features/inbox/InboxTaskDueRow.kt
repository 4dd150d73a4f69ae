/*
 * Renders a row that lets the user switch a task's due date on or off and edit it with a
 * date-and-time picker. Both values live in caller-owned state, which this row reads and writes
 * directly.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import java.time.LocalDateTime

/** Due date and time row: shows the picker while a due date is set; the text toggles it on or off. */
@Composable
internal fun InboxTaskDueRow(
    hasDueState: MutableState<Boolean>,
    dueState: MutableState<LocalDateTime>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Turning the due date off hides the picker but leaves dueState unchanged, so turning it
        // back on shows the previous value.
        if (hasDueState.value) {
            BrandDatePicker(
                value = dueState.value, onValueChange = { dueState.value = it }, label = "Due",
                parts = DateParts.DateAndTime,
            )
        }
        // The label names the action a tap will take, not the current state.
        Text(
            text = if (hasDueState.value) "No due date" else "Add due date",
            style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary),
            modifier = Modifier.tap { hasDueState.value = !hasDueState.value },
        )
    }
}
