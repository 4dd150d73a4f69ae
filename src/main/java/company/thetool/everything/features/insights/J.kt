package company.thetool.everything.features.insights

import company.thetool.everything.data.AppJson
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToLong

/**
 * Null-safe, type-lenient wrapper over a JSON element. Accessors never throw: missing fields,
 * nulls and mismatched types give neutral defaults, so lookups can be chained freely.
 */
class J(val raw: JsonElement?) {

    operator fun get(key: String): J {
        val obj = raw as? JsonObject
        return J(obj?.get(key))
    }

    operator fun get(index: Int): J {
        val array = raw as? JsonArray
        return J(array?.getOrNull(index))
    }

    /**
     * Both an absent field and an explicit JSON null count as null.
     */
    val isNull: Boolean get() = raw == null || raw is JsonNull
    val exists: Boolean get() = !isNull

    /** Array → its first element; anything else → itself. Never null so chaining stays safe. */
    val one: J
        get() = when (raw) {
            is JsonArray -> J(raw.firstOrNull())
            else -> this
        }

    val array: List<J>
        get() = (raw as? JsonArray)?.map { J(it) } ?: emptyList()

    val obj: Map<String, J>
        get() = (raw as? JsonObject)?.mapValues { J(it.value) } ?: emptyMap()

    /** String form. Whole numbers print as "1000", not "1000.0"; bool → "true"/"false"; non-primitives → null. */
    val string: String?
        get() {
            val primitive = raw as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            // Quoted values come back untouched, so the string "1000.0" stays "1000.0".
            if (primitive.isString) return primitive.content
            primitive.booleanOrNull?.let { return if (it) "true" else "false" }
            primitive.doubleOrNull?.let {
                // Whole values below 1e15 in magnitude print without a fraction, as 1000.0 gives
                // "1000". Fractions and larger values use Double.toString, as 2.5 gives "2.5".
                return if (it == Math.rint(it) && Math.abs(it) < 1e15) it.roundToLong().toString() else it.toString()
            }
            return primitive.content
        }

    /** trim + nil-if-blank — "" collapses to null. */
    val text: String?
        get() = string?.trim()?.takeIf { it.isNotEmpty() }

    /** Non-optional flavor: "" when missing. */
    val str: String get() = text ?: ""

    /** Lenient numeric: Number passes through; numeric String parses; Bool → 1/0. */
    val double: Double?
        get() {
            val primitive = raw as? JsonPrimitive ?: return null
            if (primitive is JsonNull) return null
            // A string that does not parse as a number gives null, which num turns into 0.0.
            if (primitive.isString) return primitive.content.toDoubleOrNull()
            primitive.booleanOrNull?.let { return if (it) 1.0 else 0.0 }
            return primitive.doubleOrNull
        }

    val num: Double get() = double ?: 0.0

    /** Rounds half up. */
    val int: Int get() = Math.round(num).toInt()

    val bool: Boolean
        get() {
            val primitive = raw as? JsonPrimitive ?: return false
            if (primitive is JsonNull) return false
            // Only the exact string "true" counts. "True", "1" and "yes" are all false.
            if (primitive.isString) return primitive.content == "true"
            primitive.booleanOrNull?.let { return it }
            // Any nonzero number is true. A primitive that is not a number falls back to false.
            return (primitive.doubleOrNull ?: 0.0) != 0.0
        }

    /** Parsed via [InsightDate.parse]. */
    val date: Instant? get() = text?.let(InsightDate::parse)

    // --- Membership ---
    fun contains(s: String): Boolean = array.any { it.string == s }

    /**
     * This compares the wrapped elements, so J(null) and J(JsonNull) are not equal even though
     * both report isNull.
     */
    override fun equals(other: Any?): Boolean =
        other is J && other.raw == raw

    override fun hashCode(): Int = raw?.hashCode() ?: 0

    override fun toString(): String = raw?.toString() ?: "null"

    companion object {
        val Null = J(null)

        /** Parses JSON text into a node. Decode failure → missing. */
        fun parse(text: String): J =
            J(runCatching { AppJson.parse(text) }.getOrNull())

        /** Builds a node from a map of Kotlin values. */
        fun of(map: Map<String, Any?>): J = J(AppJson.encodeAny(map))
    }
}
