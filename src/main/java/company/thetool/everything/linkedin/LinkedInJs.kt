package company.thetool.everything.linkedin

import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript-style semantics (truthiness, string coercion) and loose JSON
 * access helpers over org.json.
 */
internal object LinkedInJs {
    /**
     * Empty objects and arrays are truthy, as in JS; zero, NaN and empty strings are not.
     */
    fun truthy(v: Any?): Boolean = when (v) {
        null, JSONObject.NULL -> false
        is String -> v.isNotEmpty()
        is Boolean -> v
        is Number -> v.toDouble() != 0.0 && !v.toDouble().isNaN()
        else -> true
    }

    fun number(v: Any?): Double? = (v as? Number)?.toDouble()
    fun bool(v: Any?): Boolean? = v as? Boolean
    fun nonEmpty(s: String?): String? = s?.takeIf { it.isNotEmpty() }
    fun nonEmptyString(v: Any?): String? = (v as? String)?.takeIf { it.isNotEmpty() }

    /**
     * JS `String(v)`: arrays join their elements with `,` (no brackets), whole
     * numbers drop the trailing `.0`, and other objects become `[object Object]`.
     */
    fun jsString(v: Any?): String = when (v) {
        // Examples: 3.0 gives "3", 0.5 gives "0.5", 1e21 gives "1.0E21", and the array [1, null,
        // "a"] gives "1,,a".
        null, JSONObject.NULL -> "null"
        is String -> v
        is Boolean -> if (v) "true" else "false"
        is Number -> { val d = v.toDouble(); if (d == Math.rint(d) && kotlin.math.abs(d) < 1e21) d.toLong().toString() else d.toString() }
        is JSONArray -> (0 until v.length()).joinToString(",") { i -> v.opt(i).let { if (it == JSONObject.NULL) "" else jsString(it) } }
        else -> "[object Object]"
    }

    /** Every match of [pattern] in [s], each as its group values (whole match first). */
    fun allMatches(s: String, pattern: String, ignoreCase: Boolean = false): List<List<String>> {
        val regex = if (ignoreCase) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
        // Optional groups that did not take part give an empty string, not null.
        return regex.findAll(s).map { it.groupValues }.toList()
    }

    /** Safe nested access: `o["a"]`, or null when the parent isn't an object. */
    fun get(o: Any?, key: String): Any? =
        (o as? JSONObject)?.opt(key)?.takeIf { it != JSONObject.NULL }

    /**
     * JSON nulls become Kotlin nulls, so the size matches the array; anything that isn't an array
     * gives an empty list.
     */
    fun list(v: Any?): List<Any?> =
        (v as? JSONArray)?.let { a -> (0 until a.length()).map { i -> a.opt(i).takeIf { it != JSONObject.NULL } } }
            ?: emptyList()

    /**
     * Elements that aren't objects, nulls included, are dropped, so indexes can shift.
     */
    fun objects(v: Any?): List<JSONObject> = list(v).mapNotNull { it as? JSONObject }

    /** Build a JSONObject literal: `obj("a" to 1, "b" to null)`. */
    fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply { pairs.forEach { (k, v) -> put(k, wrap(v)) } }

    /**
     * Recursively converts Kotlin maps, lists and sets into org.json values;
     * null becomes `JSONObject.NULL`, anything else is returned unchanged.
     */
    fun wrap(v: Any?): Any = when (v) {
        // Mapping null to JSONObject.NULL keeps the key in obj(), since org.json's put with a
        // plain null removes it.
        null -> JSONObject.NULL
        is JSONObject, is JSONArray -> v
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), wrap(x)) } }
        is List<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
        is Set<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
        else -> v
    }

    /** The first element, replaced by each later one whose `width` is larger. */
    fun widest(arts: List<Any?>): JSONObject? =
        arts.drop(1).fold(arts.firstOrNull() as? JSONObject) { best, a ->
            val w = number((a as? JSONObject)?.opt("width")) ?: 0.0
            // Only a strictly larger width replaces, so for widths 100, 200, 200 the first 200
            // wins. A missing width counts as 0. A first element that isn't an object starts the
            // fold as null.
            if (w > (number(best?.opt("width")) ?: 0.0)) a as? JSONObject else best
        }

}
