package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/**
 * Creates a source option named [name] and, if one was created, appends it
 * to the row's sources.
 */
suspend fun addSource(store: RecordListStore, name: String, row: JsonObject, values: List<String>) {
    // Nothing is saved when no option is created.
    val o = store.create(RecordOptionKind.Source, label = name, color = null) ?: return
    // The new option goes after the given values.
    store.save(getId(row), "source", values + o)
}
