package company.thetool.everything.features.automation

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Classifies a workflow-node arg JSON Schema into a form-field kind.
 */
object WFArg {

    /**
     * Unwrap `anyOf` (e.g. `{"anyOf":[{"type":"string"},{"type":"null"}]}`):
     * the first non-null subschema (or the first one if all are null) is
     * merged over the wrapper and `anyOf` is dropped.
     */
    fun resolve(p: J): J {
        // A missing or empty `anyOf` leaves the schema unchanged.
        val anyO = p["anyOf"].array
        if (anyO.isEmpty()) return p
        val merged = anyO.firstOrNull { typeOf(it) != "null" } ?: anyO[0]
        // the chosen branch's keys override the wrapper's
        return J(JsonObject(p.jsonObject.toMutableMap().apply { putAll(merged.jsonObject) }
            .apply { remove("anyOf") }))
    }

    fun typeOf(p: J): String? {
        // `type` may be a single string or a list; for a list the first entry wins, e.g.
        // ["string","null"] gives "string".
        p["type"].text?.let { return it }
        return p["type"].array.firstOrNull()?.text
    }

    enum class Kind {
        Choice, Boolean, Number, Text, LongText, StringList, ObjectList, Object, KeyValue,
    }

    /** Map an arg schema to a form-field kind. */
    fun kind(raw: J, key: String): Kind {
        val p = resolve(raw)
        // Checked before the type, so a string schema with `enum` becomes Choice, not Text.
        if (p["enum"].array.isNotEmpty()) return Kind.Choice
        when (typeOf(p)) {
            "boolean" -> return Kind.Boolean
            "integer", "number" -> return Kind.Number
            "object" -> {
                val hasProps = p["properties"].obj.isNotEmpty()
                return if (hasProps) Kind.Object else Kind.KeyValue
            }
            "array" -> {
                // Items are unwrapped too, so a nullable object item still counts as ObjectList.
                val items = resolve(p["items"])
                val hasItemProps = items["properties"].obj.isNotEmpty()
                return if (hasItemProps) Kind.ObjectList else Kind.StringList
            }
        }
        // Substring match, not whole word: "notes", "subtext" and "context" all give LongText.
        val longByName = Regex("body|description|text|note|content|message").containsMatchIn(key)
        return if (longByName) Kind.LongText else Kind.Text
    }

    fun isEmpty(v: JsonElement?): Boolean = when (v) {
        // Only an empty string counts among primitives; false and 0 are values.
        null, JsonNull -> true
        is JsonPrimitive -> v.isString && v.content.isEmpty()
        is JsonArray -> v.isEmpty()
        is JsonObject -> v.isEmpty()
    }

    /**
     * "due_date" becomes "Due date"; only the first character is capitalised.
     */
    fun humanize(key: String): String =
        key.replace('_', ' ').replaceFirstChar { it.uppercase() }

    fun display(v: J): String = when (val e = v.element) {
        is JsonPrimitive -> if (e is JsonNull) "" else v.string ?: ""
        else -> ""
    }

    /**
     * Required keys first, each group alphabetical: props {b,a,c}, required {c} gives [c,a,b].
     */
    fun orderedKeys(props: Set<String>, required: Set<String>): List<String> =
        props.sortedWith(compareBy<String>({ if (it in required) 0 else 1 }, { it }))
}
