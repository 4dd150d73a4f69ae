/*
 * Passes the row's getId result and tag name to createTag.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun RecordListStore.RecordCellCreateTag(row: JsonObject, name: String) {
    createTag(getId(row), name)
}
