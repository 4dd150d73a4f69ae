package company.thetool.everything

import company.thetool.everything.data.nilIfEmpty
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * org.json helpers for code that builds or reads raw request bodies (auth, LinkedIn).
 * Readers are null-safe: a missing key, a JSON null or a value of another type gives null.
 */

/** A [JSONObject] from pairs; maps, lists and arrays nest, null becomes JSON null. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in pairs) put(k, toJsonValue(v)) }

/** A [JSONArray] of the given items, converted like [jsonOf]'s values. */
fun jsonArrayOf(vararg items: Any?): JSONArray =
    JSONArray().apply { for (v in items) put(toJsonValue(v)) }

private fun toJsonValue(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray, is String, is Boolean, is Number -> v
    is Map<*, *> -> JSONObject().apply { for ((k, x) in v) put(k.toString(), toJsonValue(x)) }
    is Iterable<*> -> JSONArray().apply { for (x in v) put(toJsonValue(x)) }
    is Array<*> -> JSONArray().apply { for (x in v) put(toJsonValue(x)) }
    is Enum<*> -> v.name
    else -> v.toString()
}

/** Non-empty string value of [key] (numbers and booleans as text), or null. */
fun str(o: JSONObject?, key: String): String? {
    val v = o?.opt(key) ?: return null
    if (v == JSONObject.NULL || v is JSONObject || v is JSONArray) return null
    return v.toString().nilIfEmpty()
}

/** Object value of [key], or null. */
fun JSONObject?.obj(key: String): JSONObject? = this?.opt(key) as? JSONObject

/** Array value of [key], or null. */
fun JSONObject?.arr(key: String): JSONArray? = this?.opt(key) as? JSONArray

/** The object elements of this array; empty for null. */
fun JSONArray?.objects(): List<JSONObject> {
    val a = this ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.opt(it) as? JSONObject }
}

/** Parses JSON text into a [JSONObject], [JSONArray] or plain value; null when blank or malformed. */
fun parseJson(text: String?): Any? {
    if (text.isNullOrBlank()) return null
    return runCatching { JSONTokener(text).nextValue() }.getOrNull()?.takeIf { it != JSONObject.NULL }
}
