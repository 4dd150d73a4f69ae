/*
 * Draws a 16dp avatar and the person's display name as pill content inside a row; the display name
 * is both the avatar label and the text.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar

/** person pill: avatar + display name */
internal class TicketPersonPill(
    private val person: TicketPerson,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Avatar(
            label = person.display,
            imageUrl = person.imageUrl,
            size = 16.dp,
        )
        SupportPillText(person.display)
    }
}
