/*
 * Renders one removable pill per attendee in the shared attendee list, labelled by display name or
 * email, with the invitee's avatar in front.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MtgAttendeePills(
    private val attendees: MutableState<List<MtgInvitee>>,
) {

    @Composable
    operator fun invoke() {
        attendees.value.forEach { invitee ->
            val name = invitee.displayName ?: invitee.email
            // Removing a pill keeps only attendees whose email differs, so every entry sharing
            // that email goes at once; assigning a new list triggers recomposition.
            MtgPill(
                label = name,
                leading = { MtgAttendeeAvatar(invitee = invitee).invoke() },
                onRemove = {
                    attendees.value =
                        attendees.value.filter { it.email != invitee.email }
                },
            )
        }
    }
}
