package company.thetool.everything.features.automation

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** The same lenient reader as [J], under the name the screens use for API rows. */
typealias JsonValue = J

/** Small builders for JSON config values. A null argument gives JSON null. */
fun js(v: String?): JsonElement = JsonPrimitive(v)

fun jn(v: Number?): JsonElement = JsonPrimitive(v)

fun jb(v: Boolean?): JsonElement = JsonPrimitive(v)

fun jarr(items: List<JsonElement>): JsonArray = JsonArray(items)

fun jobj(vararg pairs: Pair<String, JsonElement?>): JsonObject =
    JsonObject(pairs.associate { (k, v) -> k to (v ?: JNull) })

/** A copy with [key] set; null stores JSON null. */
fun JsonObject.with(key: String, value: JsonElement?): JsonObject =
    JsonObject(this + (key to (value ?: JNull)))

fun JsonObject.with(vararg pairs: Pair<String, JsonElement?>): JsonObject =
    JsonObject(this + pairs.map { (k, v) -> k to (v ?: JNull) })

/** JSON as plain Kotlin values (maps, lists, strings, numbers, booleans, null) for request bodies. */
fun plain(e: JsonElement?): Any? = when (e) {
    null, JNull -> null
    is JsonObject -> e.mapValues { plain(it.value) }
    is JsonArray -> e.map { plain(it) }
    is JsonPrimitive -> when {
        e.isString -> e.content
        else -> e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull ?: e.content
    }
}

@JvmName("plainOf")
fun JsonElement.plain(): Any? = plain(this)

/** Config field editing over a state-held object, shared by the trigger editor pieces. */
internal fun cj(c: androidx.compose.runtime.MutableState<JsonObject>, key: String): J = J(c.value)[key]

internal fun setC(c: androidx.compose.runtime.MutableState<JsonObject>, key: String, value: JsonElement?) {
    c.value = c.value.with(key, value)
}

/** The text entries of an array field. */
internal fun strings(c: androidx.compose.runtime.MutableState<JsonObject>, key: String): Set<String> =
    cj(c, key).array.mapNotNull { it.text }.toSet()
