/*
 * Holds one filter chip and converts it to and from JSON. `of` rejects input that is not an object
 * or that has no field, and falls back to an empty value and the is_any_of operator. `toJson`
 * writes the same keys back.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// One advanced-filter chip: <field> <operator> <value>.

data class RecordFilter(
    val field: String,       // column key
    val value: String,       // single value, or comma-joined for multiselect
    val operator: String = "is_any_of",
    val displayValue: String? = null,
) {
    /**
     * Splits on commas and drops empty pieces, so "a,,b," gives [a, b] and an empty value gives an
     * empty list.
     */
    val values: List<String> get() = value.split(',').filter { it.isNotEmpty() }

    fun toJson(): Map<String, Any?> = buildMap {
        put("field", field)
        put("value", value)
        put("operator", operator)
        // The displayValue key is left out entirely when there is none, rather than written as
        // null.
        displayValue?.let { put("displayValue", it) }
    }

    companion object {
        fun of(json: JsonElement?): RecordFilter? {
            val o = json as? JsonObject ?: return null
            val field = o["field"].asText() ?: return null
            val value = o["value"].asString() ?: ""
            val op = o["operator"].asText() ?: "is_any_of"
            return RecordFilter(field, value, op, o["displayValue"].asText())
        }
    }
}
