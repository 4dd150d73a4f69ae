package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.Instant

// Plain-function forms of the row accessors in RecordsCore, as several records files call them
// (text(row, "name"), JsonObject::getId).

fun text(row: JsonObject, key: String): String? = row.text(key)
fun flag(row: JsonObject, key: String): Boolean = row.flag(key)
fun row(o: JsonObject, key: String): JsonObject? = o.row(key)
fun rows(o: JsonObject, key: String): List<JsonObject> = o.rows(key)
fun asObjects(e: JsonElement?): List<JsonObject> = e.asObjects()
fun dateOf(row: JsonObject, key: String): Instant? = row.dateOf(key)
fun JsonObject.getId(): String = id
fun getId(row: JsonObject): String = row.id
val JsonElement?.asString: String? get() = asString()
