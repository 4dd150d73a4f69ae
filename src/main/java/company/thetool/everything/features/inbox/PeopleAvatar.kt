/*
 * Draws a person's avatar at 40 dp from their name and image URL.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar

@Composable
internal fun PeopleAvatar(p: InboxPerson) {
    Avatar(p.name, p.imageUrl, 40.dp)
}
