/*
 * Shows a picked person record as an 18 dp square kit avatar from its name and image URL.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar

@Composable
internal fun PersonAvatar(person: CPickedRecord) {
    Avatar(name = person.name, url = person.imageUrl, size = 18.dp, square = true)
}
