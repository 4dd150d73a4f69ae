/*
 * Moves the row to the target option's value through the store.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun moveRecord(store: RecordListStore, row: JsonObject, target: RecordOption) =
    store.move(row, target.value)
