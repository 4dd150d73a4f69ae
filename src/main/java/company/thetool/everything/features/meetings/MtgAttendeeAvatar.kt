/*
 * Draws a 20 dp avatar for one meeting invitee, showing the display name, or the email when no
 * display name is set.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar

internal class MtgAttendeeAvatar(
    private val invitee: MtgInvitee,
) {

    @Composable
    operator fun invoke() {
        Avatar(name = invitee.displayName ?: invitee.email, imageUrl = invitee.imageUrl, size = 20.dp)
    }
}
