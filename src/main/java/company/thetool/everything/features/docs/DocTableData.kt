/*
 * Keeps a table block's columns and rows as JSON objects and shows them as a grid that scrolls
 * sideways. DocTableView parses the block's JSON twice. DocTableData is the editable state that
 * renames write to, and DocTablePreviewModel supplies the column names and cell strings that are
 * drawn. A rename goes through setColumn, which updates that state and hands the whole table back
 * as JSON to the caller.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** A table block's data: its columns and rows as they are stored in the block's JSON. */
data class DocTableData(val columns: List<JsonObject> = emptyList(), val rows: List<JsonObject> = emptyList()) {
    /**
     * Writes both arrays back inside one object, the same shape that parse reads.
     */
    fun toJson(): String = JsonObject(mapOf("columns" to JsonArray(columns), "rows" to JsonArray(rows))).toString()

    companion object {
        // Any parse failure, or JSON that is not an object, gives an empty table rather than an
        // error.
        fun parse(json: String): DocTableData = (runCatching { AppJson.parse(json) }.getOrNull() as? JsonObject)
            ?.let { DocTableData(it.arr("columns").objects(), it.arr("rows").objects()) } ?: DocTableData()
    }
}

/** Rewrites column [colId] with [change] and hands the table's new JSON to [onChange]. */
internal fun setColumn(data: MutableState<DocTableData>, onChange: (String) -> Unit, colId: String, change: (JsonObject) -> JsonObject) {
    // Columns are matched on their id string. Every column with that id is changed; when none
    // matches, nothing changes, but the JSON is still sent.
    val next = data.value.copy(columns = data.value.columns.map { if (it.str("id") == colId) change(it) else it })
    data.value = next
    onChange(next.toJson())
}

/** A table block: its column names over its rows' cells; a column's name opens its rename sheet. */
@Composable
internal fun DocTableView(json: String, onChange: (String) -> Unit) {
    // Both this state and the preview are keyed on json, so a new JSON from the block replaces any
    // edits held locally.
    val data = remember(json) { mutableStateOf(DocTableData.parse(json)) }
    // When no preview can be made, the table draws nothing at all.
    val preview = remember(json) { DocTablePreviewModel.parse(json) } ?: return
    val renaming = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        Row {
            // Tapping a header copies its name into the draft before the sheet opens, so the
            // rename field starts from the current name.
            for ((id, name) in preview.columns) Text(name, Modifier.width(120.dp).tap { draft.value = name; renaming.value = id }.padding(6.dp),
                style = Type.sans(13.sp, FontWeight.SemiBold, Palette.secondary))
        }
        for (row in preview.rows) Row {
            // Cells follow the column order. A row with no value for a column shows an empty cell.
            for ((id, _) in preview.columns) Text(row[id].orEmpty(), Modifier.width(120.dp).padding(6.dp), style = Type.sans(14.sp, color = Palette.ink))
        }
    }
    renaming.value?.let { id ->
        StandardSheet(onDismiss = { renaming.value = null }) { with(DocTableViewRenameSheet(renaming, draft, data, onChange, id)) { invoke() } }
    }
}
