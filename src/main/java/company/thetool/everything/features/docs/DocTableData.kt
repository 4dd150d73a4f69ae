package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** A table block's data: its columns and rows as they are stored in the block's JSON. */
data class DocTableData(val columns: List<JsonObject> = emptyList(), val rows: List<JsonObject> = emptyList()) {
    fun toJson(): String = JsonObject(mapOf("columns" to JsonArray(columns), "rows" to JsonArray(rows))).toString()
}

/** Rewrites column [colId] with [change] and hands the table's new JSON to [onChange]. */
internal fun setColumn(data: MutableState<DocTableData>, onChange: (String) -> Unit, colId: String, change: (JsonObject) -> JsonObject) {
    val next = data.value.copy(columns = data.value.columns.map { if (it.str("id") == colId) change(it) else it })
    data.value = next
    onChange(next.toJson())
}
