package company.thetool.everything.features.finance

import company.thetool.everything.data.Dates
import java.time.Instant
import kotlin.math.abs
import java.lang.Math.rint
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Null-safe accessors over a [JsonElement]. A missing field or a mismatched type
 * can never throw — it yields null, a default, or an empty collection.
 */
@JvmInline
value class J(val raw: JsonElement?) {

    /** A [J] wrapping the JSON `null` singleton. */
    companion object {
        val Null: J = J(JsonNull)
    }

    /**
     * Missing keys and non-object values give a null-wrapping J, so chained lookups never throw.
     */
    operator fun get(key: String): J = J((raw as? JsonObject)?.get(key))

    operator fun get(index: Int): J = J((raw as? JsonArray)?.getOrNull(index))

    fun isNull(): Boolean = raw == null || raw is JsonNull

    val string: String? get() {
        val primitive = raw as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so the cast alone would let it through.
        if (primitive is JsonNull) return null
        if (primitive.isString) return primitive.content
        // A JSON number with no fractional part is rendered as an integer
        // ("3"), never "3.0".
        primitive.doubleOrNull?.let { d ->
            return if (d == rint(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
        }
        return primitive.content // boolean
    }

    /** [string] trimmed, null when blank. */
    val text: String?
        get() = string?.trim()?.takeIf { it.isNotEmpty() }

    /** Numeric value. Unwraps a bare number, a numeric string ("3.5"), and a
     *  boolean (1/0); no lenient string coercion beyond that — "N/A" stays null. */
    val double: Double? get() {
        val primitive = raw as? JsonPrimitive ?: return null
        if (primitive is JsonNull) return null
        return primitive.doubleOrNull
            ?: primitive.booleanOrNull?.let { if (it) 1.0 else 0.0 }
    }

    /**
     * Missing, null and non-numeric values all read 0.0; double tells them apart.
     */
    val num: Double get() = double ?: 0.0

    /**
     * Half values round up: 2.5 gives 3, -2.5 gives -2; missing fields give 0.
     */
    val int: Int get() = Math.round(num).toInt()

    val bool: Boolean get() {
        val primitive = raw as? JsonPrimitive ?: return false
        if (primitive is JsonNull) return false
        primitive.booleanOrNull?.let { return it }
        // Numeric content, quoted or not, is true unless zero: "0.0" is false, "2" true.
        primitive.doubleOrNull?.let { return it != 0.0 }
        return primitive.content == "true"
    }

    /** Parses [text] to an [Instant] via [Dates.parse]. */
    val date: Instant? get() = text?.let { Dates.parse(it) }

    /**
     * A non-array value yields an empty list rather than null.
     */
    val array: List<J> get() = (raw as? JsonArray)?.map { J(it) }.orEmpty()

    val obj: Map<String, J> get() =
        (raw as? JsonObject)?.mapValues { J(it.value) }.orEmpty()
}
