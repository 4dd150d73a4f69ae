package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonElement

// Remove a prepare-setup entry by handing its wrapped JSON element to onRemove.
internal suspend fun removeSetupEntry(onRemove: suspend (J) -> Unit, element: JsonElement) {
    // The element is wrapped in J before reaching onRemove; no other processing happens here.
    onRemove(J(element))
}
