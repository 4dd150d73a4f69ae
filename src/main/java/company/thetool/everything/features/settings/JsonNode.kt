package company.thetool.everything.features.settings

import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Dates
import java.time.Instant
import kotlin.math.abs
import kotlin.math.round
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * A tiny wrapper over `kotlinx.serialization` [JsonElement] that makes digging around untyped JSON
 * read like dynamic access (`j["a"]["b"][0]["name"].string ?: ""`).
 *
 * Deliberately lenient: a missing key, wrong type, or explicit `null` all yield [exists] `false` /
 * null / empty defaults.
 *  - numeric text coerces to a number (`double` / `int` / `long`), and `bool` accepts `true/false/`
 *    `1/0/yes/no`;
 *  - [string] renders an integral JSON number without a fraction (`3` not `3.0`).
 */
class JsonNode(val raw: JsonElement?) {

    // Navigation ──────────────────────────────────────────────────────────────────────

    /** The child at [key] when this node is an object; otherwise a missing node. */
    operator fun get(key: String): JsonNode =
        JsonNode((raw as? JsonObject)?.get(key))

    /** The element at [index] when this node is an array; otherwise a missing node. */
    operator fun get(index: Int): JsonNode =
        JsonNode((raw as? JsonArray)?.getOrNull(index))

    // Presence ────────────────────────────────────────────────────────────────────────

    /** True when this node carries a value (present and not an explicit JSON `null`). */
    val exists: Boolean get() = raw != null && raw !is JsonNull
    /**
     * True both for a missing key and for an explicit JSON null.
     */
    val isNull: Boolean get() = !exists

    // Scalars — lenient, null when absent / wrong type ────────────────────────────────

    /**
     * The scalar rendered as a String (numbers via their literal text), or null when absent, null,
     * a bool, or not a primitive. A JSON number that is integral is emitted without a fraction
     * (`3` not `3.0`).
     */
    val string: String?
        get() {
            val primitive = raw as? JsonPrimitive ?: return null
            // JsonNull is itself a JsonPrimitive with content "null". Without this check a JSON
            // null would come back as the text "null".
            if (primitive is JsonNull) return null
            if (primitive.isString) return primitive.content
            // Quoted strings have already returned, so only an unquoted true/false reaches this
            // check, and it yields null rather than "true".
            if (primitive.booleanOrNull != null) return null // a bool has no string form
            // An integral value prints without a fraction, so 3.0 becomes "3". Values of 1e15 or
            // more in magnitude, and fractions such as 2.5, keep their literal text.
            return primitive.doubleOrNull?.let { d ->
                if (d == round(d) && abs(d) < 1e15) d.toLong().toString() else primitive.content
            } ?: primitive.content
        }

    /** [string] or empty — for `?: ""` call sites that can't afford nullability. */
    val str: String get() = string ?: ""

    /** [string] trimmed, or null when absent OR blank — for optional text fields. */
    val text: String? get() = string?.trim()?.takeIf { it.isNotEmpty() }

    /** The scalar as a Boolean, accepting bool / `true/false/1/0/yes/no`; null otherwise. */
    val bool: Boolean?
        get() {
            val primitive = raw as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            // booleanOrNull also parses quoted text. The isString guard sends strings to the table
            // below instead.
            primitive.booleanOrNull?.let { if (!primitive.isString) return it }
            // An unquoted number counts as true when it is non-zero, so 2 gives true and 0 gives
            // false. Other unquoted text gives null.
            if (!primitive.isString) return primitive.doubleOrNull?.let { it != 0.0 }
            // Matching ignores case ("YES" gives true) but does not trim, so " yes" gives null.
            return when (primitive.content.lowercase()) {
                "true", "1", "yes" -> true
                "false", "0", "no" -> false
                else -> null
            }
        }

    /** True only when the scalar resolves to boolean `true`. */
    val isTrue: Boolean get() = bool == true

    /** The scalar as a Double — numbers directly, numeric text coerced; null otherwise. */
    val double: Double?
        get() {
            val primitive = raw as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            // Numeric text is coerced, so "4.5" gives 4.5. Unparseable text gives null.
            if (primitive.isString) return primitive.content.toDoubleOrNull()
            return primitive.doubleOrNull
        }

    /** [double] as an Int, or null. */
    val int: Int? get() = double?.toInt()

    /** [double] as a Long, or null. */
    val long: Long? get() = double?.toLong()

    // Containers — empty when not the right shape ─────────────────────────────────────

    /** The elements when this node is a JSON array; empty otherwise. */
    val array: List<JsonNode>
        get() = (raw as? JsonArray)?.map { JsonNode(it) } ?: emptyList()

    /** The entries when this node is a JSON object, insertion-ordered; empty otherwise. */
    val obj: Map<String, JsonNode>
        get() = (raw as? JsonObject)?.mapValues { JsonNode(it.value) } ?: emptyMap()

    /** Object keys, insertion-ordered; empty when this node is not a JSON object. */
    val keys: List<String> get() = (raw as? JsonObject)?.keys?.toList() ?: emptyList()

    // Shape probes ────────────────────────────────────────────────────────────────────

    val isArray: Boolean get() = raw is JsonArray

    val isObject: Boolean get() = raw is JsonObject

    /** [string] parsed through [Dates.parse]. */
    val date: Instant? get() = Dates.parse(string)

    // Escape hatches ──────────────────────────────────────────────────────────────────

    /** The underlying element (`JsonNull` when missing) — hand this back to a typed serializer. */
    val element: JsonElement get() = raw ?: JsonNull

    /**
     * A NEW node with [key] set to [value].
     * [value] is encoded via [AppJson.encodeAny] then stamped; non-object sources are overwritten.
     */
    fun with(key: String, value: Any?): JsonNode {
        // A non-object source counts as empty, so an array or scalar is discarded. The map is a
        // copy, so this node is left unchanged.
        val merged = (raw as? JsonObject).orEmpty().toMutableMap()
        merged[key] = AppJson.encodeAny(value)
        return JsonNode(JsonObject(merged))
    }

    /**
     * Compares raw values directly, so a missing node (raw null) and a JsonNull node are unequal
     * even though both report isNull.
     */
    override fun equals(other: Any?): Boolean =
        other is JsonNode && other.raw == raw

    /**
     * Must stay consistent with equals, which compares only raw.
     */
    override fun hashCode(): Int = raw?.hashCode() ?: 0

    /**
     * A missing node and an explicit JSON null both render as "null".
     */
    override fun toString(): String = raw?.toString() ?: "null"

    companion object {
        /** A JSON `null` node — the seed for `JsonNode[a][b].string ?: …` chains. */
        val NULL: JsonNode = JsonNode(JsonNull)

        /** Encode any structured value (a `@Serializable` object, a map, a list, a primitive) as a node. */
        fun of(value: Any?): JsonNode = JsonNode(AppJson.encodeAny(value))

        /**
         * Parse a JSON STRING defensively — text that fails to parse yields a JSON `null` node
         * rather than throwing.
         */
        fun parse(text: String): JsonNode = JsonNode(runCatching { AppJson.parse(text) }.getOrDefault(JsonNull))
    }
}
