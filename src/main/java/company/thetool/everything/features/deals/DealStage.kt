/*
 * Parses a pipeline stage from a JSON record. A missing id or label falls back to value and then
 * to an empty string, a missing color becomes "gray", and a missing sort_order becomes 0.0.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.dbl
import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonObject

/** A pipeline stage row. */
data class DealStage(
    val id: String,
    val value: String,
    val label: String,
    val color: String,
    val sortOrder: Double,
) {
    companion object {
        fun of(r: JsonObject): DealStage = DealStage(
            id = r.text("id") ?: r.text("value") ?: "",
            value = r.text("value") ?: "",
            label = r.text("label") ?: r.text("value") ?: "",
            color = r.text("color") ?: "gray",
            sortOrder = r.dbl("sort_order") ?: 0.0,
        )
    }
}
