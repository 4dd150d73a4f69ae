@file:JvmName("JsonAccess")

package company.thetool.everything.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Function-call forms of the [JsonElement] accessors in JsonElementAccessors.kt (`str(row, "id")`), taking a
 * nullable element; each gives null (or an empty list) where the extension would.
 */

fun str(e: JsonElement?, key: String): String? = e?.str(key)

fun obj(e: JsonElement?, key: String): JsonObject? = e?.obj(key)

fun arr(e: JsonElement?, key: String): JsonArray? = e?.arr(key)

fun objects(e: JsonElement?): List<JsonObject> = e?.objects() ?: emptyList()

fun bool(e: JsonElement?, key: String): Boolean? = e?.bool(key)

fun int_(e: JsonElement?, key: String): Int? = e?.int(key)

fun double_(e: JsonElement?, key: String): Double? = e?.double(key)

/** Int value for [key] on a possibly-null element. */
@JvmName("intOf")
fun JsonElement?.int_(key: String): Int? = this?.int(key)

/** Double value for [key] on a possibly-null element. */
@JvmName("doubleOf")
fun JsonElement?.double_(key: String): Double? = this?.double(key)

/** Content of this element if it is a JSON string, otherwise null (see [stringValue]). */
fun JsonElement.getStringValue(): String? = stringValue
