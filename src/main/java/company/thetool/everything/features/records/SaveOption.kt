/*
 * Saves a value to the kind's field of the row; a null status is stored as "none".
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

suspend fun saveOption(
    store: RecordListStore,
    row: JsonObject,
    kind: RecordOptionKind,
    v: String?,
) {
    val id = getId(row)
    val field = kind.field
    var v = v
    if (kind == RecordOptionKind.Status && v == null) v = "none"
    store.save(id, field, v)
}
