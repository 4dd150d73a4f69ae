/*
 * Draws a 30 dp kit Avatar for a customer contact, passing the contact's name and image URL
 * unchanged.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Avatar

@Composable
internal fun CustomerContactAvatar(contact: CustomerContact) {
    Avatar(
        name = contact.name,
        imageUrl = contact.imageUrl,
        size = 30.dp,
    )
}
