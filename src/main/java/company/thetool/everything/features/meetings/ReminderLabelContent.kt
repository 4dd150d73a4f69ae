/*
 * Renders the reminder menu row label from the REMINDERS entry matching mtgComposerReminder,
 * falling back to 10 minutes before when none matches.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReminderLabelContent(
    private val reminder: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        MtgMenuRowLabel(REMINDERS.firstOrNull { it.first == reminder.mtgComposerReminder }?.second ?: "10 minutes before")
    }
}
