package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Lenient field accessors: a missing key, a JSON null or a value of the wrong shape reads as
    null (or empty) instead of throwing. */
fun JsonElement?.o(key: String): JsonElement? = (this as? JsonObject)?.get(key)?.takeUnless { it is JsonNull }

/**
 * Only JSON strings count, so a number like 42 reads as null, not "42".
 */
fun JsonElement?.s(key: String): String? = (o(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonElement?.sOr(key: String, fallback: String): String = s(key) ?: fallback

/**
 * Takes a JSON boolean or the exact string "true" or "false". "TRUE" or "yes" reads as null.
 */
fun JsonElement?.b(key: String): Boolean? {
    val primitive = o(key) as? JsonPrimitive ?: return null
    return if (primitive.isString) primitive.content.toBooleanStrictOrNull() else primitive.booleanOrNull
}

fun JsonElement?.d(key: String): Double? {
    val primitive = o(key) as? JsonPrimitive ?: return null
    // Numeric strings also parse, so "3.5" gives 3.5. Anything unparsable is null.
    return primitive.doubleOrNull ?: primitive.content.toDoubleOrNull()
}

/**
 * A missing key or a non-array value gives an empty list.
 */
fun JsonElement?.list(key: String): List<JsonElement> = o(key) as? JsonArray ?: emptyList()

/**
 * Non-string items are dropped silently: ["a", 1, null] gives ["a"].
 */
fun JsonElement?.strings(key: String): List<String> =
        list(key).mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

/** Reads each array item with [read]; items that throw or read as null are skipped. */
fun <T> JsonElement?.lossy(key: String, read: (JsonElement) -> T): List<T> =
        list(key).mapNotNull { runCatching { read(it) }.getOrNull() }

/** The same reads in the two-argument form that the parsers call: `s(j, "id")`. */
@JvmName("oOf")
fun o(j: JsonElement?, key: String): JsonElement? = j.o(key)

@JvmName("sOf")
fun s(j: JsonElement?, key: String): String? = j.s(key)
