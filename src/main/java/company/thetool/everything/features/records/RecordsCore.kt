/*
 * Reads loosely typed JSON rows as plain Kotlin values and builds altered copies of them. The as*
 * extensions coerce one element, returning null for a missing, non-primitive or JSON null value,
 * and the JsonObject accessors apply them to a single key. The with overloads and rowOf encode
 * arbitrary values through AppJson.encodeAny into new objects.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Dates
import java.time.Instant
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Coercion helpers for loosely typed JSON values.
 */
fun JsonElement?.asString(): String? {
    val prim = this as? JsonPrimitive ?: return null
    if (prim is JsonNull) return null
    return when {
        // Quoted values come back unchanged, so the string "1.0" is not normalised the way the
        // number 1.0 is.
        prim.isString -> prim.content
        prim.booleanOrNull != null -> if (prim.booleanOrNull == true) "true" else "false"
        prim.doubleOrNull != null -> {
            val d = prim.doubleOrNull!!
            // A whole number below 1e15 in magnitude prints without a fraction, so 3.0 gives "3".
            // Other numbers keep Double's own text: 2.5 gives "2.5" and 1e16 gives "1.0E16".
            if (d == floor(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
        }
        else -> prim.content
    }
}

/**
 * Blank or whitespace-only values become null, so callers can treat them as missing.
 */
fun JsonElement?.asText(): String? = asString()?.trim()?.takeIf { it.isNotEmpty() }

fun JsonElement?.asDouble(): Double? {
    val prim = this as? JsonPrimitive ?: return null
    if (prim is JsonNull) return null
    return prim.doubleOrNull ?: prim.content.toDoubleOrNull()
}

fun JsonElement?.asBool(): Boolean? {
    val prim = this as? JsonPrimitive ?: return null
    if (prim is JsonNull) return null
    // Checks run in order: a real boolean first, then any number, which is true unless it is zero
    // (2 gives true), then only the literal text "true".
    return prim.booleanOrNull ?: (prim.doubleOrNull?.let { it != 0.0 }) ?: (prim.content == "true")
}

fun JsonElement?.asObjects(): List<JsonObject> = (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

fun JsonElement?.asStrings(): List<String> = (this as? JsonArray)?.mapNotNull { it.asText() } ?: emptyList()

/** Convenience accessors on a JsonObject row. */
val JsonObject.id: String get() = this["id"].asString() ?: ""

fun JsonObject.text(key: String): String? = this[key].asText()
fun JsonObject.raw(key: String): String? = this[key].asString()
/**
 * Fractions truncate toward zero, so 2.9 and "2.9" both give 2.
 */
fun JsonObject.intOf(key: String): Int? = this[key].asDouble()?.toInt()
fun JsonObject.dbl(key: String): Double? = this[key].asDouble()
fun JsonObject.flag(key: String): Boolean = this[key].asBool() ?: false

/**
 * For an array, only a first element that is itself an object is returned. An empty array gives
 * null.
 */
fun JsonObject.row(key: String): JsonObject? = when (val e = this[key]) {
    is JsonObject -> e
    is JsonArray -> e.firstOrNull() as? JsonObject
    else -> null
}

fun JsonObject.rows(key: String): List<JsonObject> = this[key].asObjects()
fun JsonObject.strs(key: String): List<String> = this[key].asStrings()

fun JsonObject.dateOf(key: String): Instant? = Dates.parse(raw(key))

/**
 * True both for an absent key and for an explicit JSON null.
 */
fun JsonObject.isNull(key: String): Boolean = this[key].let { it == null || it is JsonNull }

/** Returns a copy of this row with extra fields overridden. */
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject {
    // Pairs are applied in order, so a repeated key keeps its last value. The receiver itself is
    // left unchanged.
    val map = this.toMutableMap()
    for ((k, v) in pairs) map[k] = AppJson.encodeAny(v)
    return JsonObject(map)
}

fun JsonObject.with(values: Map<String, Any?>): JsonObject {
    val map = this.toMutableMap()
    for ((k, v) in values) map[k] = AppJson.encodeAny(v)
    return JsonObject(map)
}

fun rowOf(vararg pairs: Pair<String, Any?>): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    for ((k, v) in pairs) map[k] = AppJson.encodeAny(v)
    return JsonObject(map)
}

/**
 * Applies the same trim-then-empty rule as asText, but to plain strings.
 */
fun String?.nilIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

// MARK: - Entity-agnostic shared logic -------------------------------------

/** "1 contact" / "3 companies" — the entity's noun swapped in. */
fun countNoun(n: Int, entity: RecordEntity): String =
    "${RecordFormat.count(n)} ${if (n == 1) entity.noun else entity.pluralNoun}"
