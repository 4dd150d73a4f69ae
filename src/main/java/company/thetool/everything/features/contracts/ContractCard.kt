/*
 * Renders one contract template card from a JSON element, titled "Untitled" when the title text is
 * missing, and never in the pending state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable

import company.thetool.everything.features.automation.J

import kotlinx.serialization.json.JsonElement

@Composable
internal fun ContractCard(element: JsonElement) {
    val p = J(element)
    ContractTemplateCard(
        title = p["title"].text ?: "Untitled",
        description = p["description"].text,
        metadata = p,
        pending = false,
    )
}
