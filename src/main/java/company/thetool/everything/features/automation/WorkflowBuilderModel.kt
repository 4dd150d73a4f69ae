package company.thetool.everything.features.automation

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Declared as JsonElement, so it fits any JsonElement-typed slot.
 */
val JNull: JsonElement = JsonNull
