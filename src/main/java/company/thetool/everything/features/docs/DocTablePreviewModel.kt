/*
 * Parses a JSON string into a read-only table preview made of a list of column id and name pairs,
 * plus rows that map each column id to display text. Columns come first because they fix which
 * cell keys every row picks up. If the root is not an object, no column has an id, or anything
 * throws, the parser gives null rather than a partial model.
 */
package company.thetool.everything.features.docs

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

data class DocTablePreviewModel(
    val columns: List<Pair<String, String>>,
    val rows: List<Map<String, String>>,
) {
    companion object {
        fun parse(json: String): DocTablePreviewModel? { return try {
            val root = AppJson.parse(json) as? JsonObject ?: return null
            val cols = root.arr("columns").objects()
                .mapNotNull { col ->
                    val id = col.str("id") ?: return@mapNotNull null
                    // A column without a name is still kept, with an empty name.
                    id to (col.str("name") ?: "")
                }
            if (cols.isEmpty()) return null
            val rows = root.arr("rows").objects().map { row ->
                val cells = row["cells"] as? JsonObject
                // Keys come only from the columns, so every row has an entry for each column, and
                // cells whose ids match no column are dropped.
                cols.associate { (id, _) ->
                    val v = cells?.get(id)
                    // For example, true becomes ☑, 42 becomes "42", JSON null becomes empty, and
                    // ["a", 1] becomes "a, 1".
                    val s = when (v) {
                        is JsonPrimitive -> v.booleanOrNull?.let { if (it) "☑" else "☐" }
                            ?: v.content.takeIf { it != "null" }.orEmpty()

                        is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.content }
                            .joinToString(", ")

                        null -> ""
                        else -> ""
                    }
                    id to s
                }
            }
            DocTablePreviewModel(cols, rows)
        } catch (e: Throwable) {
            null
        } }
    }
}
