/*
 * Shows a referenced person's 20 dp avatar from their name and image URL.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Avatar

@Composable
fun RefPersonAvatarContent(person: RefPerson) {
    Avatar(person.name, person.imageUrl, 20.dp)
}
