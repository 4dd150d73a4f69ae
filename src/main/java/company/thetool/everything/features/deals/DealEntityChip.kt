package company.thetool.everything.features.deals

import company.thetool.everything.features.records.raw
import company.thetool.everything.features.records.text

import kotlinx.serialization.json.JsonObject

/** Summary of a deal-linked company or contact shown as a list chip. */
data class DealEntityChip(
    val id: String,
    val name: String,
    val imageUrl: String?,
) {
    companion object {
        /** Returns null when the entity has no id. */
        fun of(r: JsonObject): DealEntityChip? {
            // Without a text id, no chip is built and callers get null.
            val id = r.text("id") ?: return null
            // A missing name becomes an empty string; the image uses imageUrl, falling back to
            // logoUrl.
            return DealEntityChip(
                id = id,
                name = r.raw("name").orEmpty(),
                imageUrl = r.text("imageUrl") ?: r.text("logoUrl"),
            )
        }
    }
}
