/*
 * Turns one JSON pipeline row into a DealPipeline, filling in defaults for any missing optional
 * fields.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.dbl
import company.thetool.everything.features.records.flag
import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonObject

/** A deal pipeline with its default flag and sort order. */
data class DealPipeline(
    val id: String,
    val name: String,
    val isDefault: Boolean,
    val sortOrder: Double,
) {
    companion object {
        fun of(r: JsonObject): DealPipeline? {
            // A row with no id is rejected by returning null.
            val id = r.text("id") ?: return null
            // A missing name becomes "Pipeline" and a missing sort_order becomes 0.0, while
            // is_default is read through flag.
            return DealPipeline(
                id = id,
                name = r.text("name") ?: "Pipeline",
                isDefault = r.flag("is_default"),
                sortOrder = r.dbl("sort_order") ?: 0.0,
            )
        }
    }
}
