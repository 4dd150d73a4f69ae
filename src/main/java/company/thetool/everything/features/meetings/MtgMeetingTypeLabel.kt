/*
 * Shows the meeting type row's title as the name of the booking link whose id matches the selected
 * id.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MtgMeetingTypeLabel(
    private val meetingTypes: MutableState<List<MtgBookingLink>>,
    private val meetingTypeId: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // When no link has the selected id, the title falls back to the optional-type prompt text.
        val label =
            meetingTypes.value
                .firstOrNull { it.id == meetingTypeId.value }
                ?.name ?: "Select meeting type (optional)"

        MtgMenuRowLabel(title = label)
    }
}
