/*
 * Renders an 18dp Avatar for a contract JSON element, with the name and picture taken from its
 * "name" and "image_url" fields.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Avatar

import kotlinx.serialization.json.JsonElement

@Composable
private fun ContractAvatarContent(element: JsonElement) {
  Avatar(
    nameVal = J(element)["name"].text,
    url = J(element)["image_url"].text,
    size = 18.dp
  )
}
