/*
 * Top-level functions and properties that forward each call to the same-named JsonObject or
 * JsonElement extension, with no logic of their own. Behaviour on a missing key or a null element
 * is therefore that of the extension. objOrNull is the one exception: it is a plain safe cast,
 * giving null for anything that is not an object.
 */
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
/**
 * The getId extension on JsonObject compiles to the same JVM signature as this function, so this
 * one needs its own JVM name.
 */
@JvmName("getIdOf")
fun getId(row: JsonObject): String = row.id
val JsonElement?.asString: String? get() = asString()
fun raw(o: JsonObject, key: String): String? = o.raw(key)
fun asText(e: JsonElement?): String? = e.asText()
fun strs(o: JsonObject, key: String): List<String> = o.strs(key)
fun isNull(o: JsonObject, key: String): Boolean = o.isNull(key)
/**
 * Gives null for arrays, primitives and JsonNull.
 */
fun JsonElement.objOrNull(): JsonObject? = this as? JsonObject
fun JsonObject.str(key: String): String? = text(key)
