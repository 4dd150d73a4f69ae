/*
 * Builds a saved list view from a JSON row, reading its query and display mode from the row's
 * config object.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A saved list view: its owner, visibility, list query and display mode.
 */
data class RecordSavedView(val id: String, val name: String, val userId: String, val visibility: String, val query: RecordListQuery, val view: String) {
    companion object {
        fun of(row: JsonObject): RecordSavedView {
            // A missing config still yields a view: empty search, no filters, sorted by name
            // ascending, shown as a table.
            val config = row(row, "config") ?: JsonObject(emptyMap())
            val search = raw(config, "search").orEmpty()
            // Filter entries that RecordFilter.of turns into null are dropped, so one bad entry
            // does not discard the rest.
            val filters = (config["filters"] as? JsonArray)?.mapNotNull { RecordFilter.of(it) }.orEmpty()
            val sortColumn = text(config, "sortColumn") ?: "name"
            val sortDir = text(config, "sortDir") ?: "asc"
            return RecordSavedView(
                id = row.id, name = text(row, "name") ?: "View",
                userId = text(row, "user_id").orEmpty(),
                visibility = text(row, "visibility") ?: "private",
                query = RecordListQuery(search, filters, sortColumn, sortDir),
                view = text(config, "view") ?: "table",
            )
        }
    }
}
