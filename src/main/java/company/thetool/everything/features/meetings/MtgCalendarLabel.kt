/*
 * Shows the calendar row's title: the all-calendars label when the selected id equals the all
 * value, otherwise the matching source's email.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable

internal class MtgCalendarLabel(
    private val effectiveCalendar: String,
    private val all: String,
    private val allLabel: String,
    private val store: MeetingsStore,
) {

    @Composable
    operator fun invoke() {
        val selectedId = effectiveCalendar
        val label =
            if (selectedId == all) {
                allLabel
            } else {
                // When no source has that account id, the title falls back to the select-calendar
                // prompt.
                store.sources.firstOrNull { it.accountId == selectedId }?.email ?: "Select calendar"
            }
        MtgMenuRowLabel(title = label)
    }
}
