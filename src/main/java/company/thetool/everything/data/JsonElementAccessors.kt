@file:JvmName("AppJsonKt")

package company.thetool.everything.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Null-safe accessors over a [JsonElement].
 *
 * Each accessor returns null instead of throwing when the receiver is not an object, the key is
 * missing, or the value has a different type. Integer accessors prefer an exact integer parse and
 * fall back to truncating a `double`.
 */

/** [JsonObject] value for [key], or null if absent / not an object. */
fun JsonElement?.obj(key: String): JsonObject? = (this as? JsonObject)?.get(key) as? JsonObject

/** [JsonArray] value for [key], or null if absent / not an array. */
fun JsonElement?.arr(key: String): JsonArray? = (this as? JsonObject)?.get(key) as? JsonArray

/** String content for [key], or null if absent, JSON `null`, or empty. */
fun JsonElement?.str(key: String): String? {
    // JsonNull is itself a JsonPrimitive, so this cast lets it through and the next line has to
    // reject it.
    val prim = (this as? JsonObject)?.get(key) as? JsonPrimitive ?: return null
    if (prim is JsonNull) return null
    // An empty string counts as absent. Number and boolean primitives return their text, e.g. 5
    // gives "5".
    return prim.contentOrNull?.takeIf { s -> s.isNotEmpty() }
}

/** Int value for [key] (falls back to a double truncation), or null. */
fun JsonElement?.int(key: String): Int? {
    val prim = (this as? JsonObject)?.get(key) as? JsonPrimitive
    // Non-integer numbers truncate toward zero, e.g. 3.9 gives 3 and -3.9 gives -3; out-of-range
    // doubles saturate at Int.MIN_VALUE or Int.MAX_VALUE.
    return prim?.intOrNull ?: prim?.doubleOrNull?.toInt()
}

/** Long value for [key] (falls back to a double truncation), or null. */
fun JsonElement?.long(key: String): Long? {
    val prim = (this as? JsonObject)?.get(key) as? JsonPrimitive
    // Same fallback as int, e.g. 1.5e3 fails the exact parse and gives 1500 through the double
    // path.
    return prim?.longOrNull ?: prim?.doubleOrNull?.toLong()
}

/** Double value for [key], or null. */
fun JsonElement?.double(key: String): Double? {
    val prim = (this as? JsonObject)?.get(key) as? JsonPrimitive
    return prim?.doubleOrNull
}

/** Boolean value for [key], or null. */
fun JsonElement?.bool(key: String): Boolean? {
    val prim = (this as? JsonObject)?.get(key) as? JsonPrimitive
    return prim?.booleanOrNull
}

/** [JsonObject] elements of this array. Returns an EMPTY list (never null) for a non-array. */
fun JsonElement?.objects(): List<JsonObject> =
    (this as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

/** Content of this element if it is a JSON string primitive, otherwise null. */
val JsonElement?.stringValue: String?
    get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * The element itself if it is a [JsonObject], or the first element of an array when that is a
 * [JsonObject]; null otherwise.
 */
fun JsonElement?.oneOrFirst(): JsonObject? = when (this) {
    is JsonObject -> this
    is JsonArray -> firstOrNull() as? JsonObject
    else -> null
}
