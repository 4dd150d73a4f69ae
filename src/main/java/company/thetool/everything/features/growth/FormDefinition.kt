package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure knowledge of a form's `definition` JSON tree, shared by the layout and the
 * table value rendering. Everything takes the already-parsed [SJ] and returns
 * plain values.
 */
internal object FormDefinition {
    /** All input fields across the layout, in order. Fields live directly under blocks
     *  and under row blocks' columns. */
    fun fields(def: SJ): List<SJ> {
        val out = mutableListOf<SJ>()
        fun walk(blocks: List<SJ>) {
            // Kinds other than field and row are skipped; row columns recurse, so rows nested
            // inside a column are walked too.
            for (b in blocks) when (b["kind"].text) {
                "field" -> out += b
                "row" -> for (col in b["columns"].array) walk(col["blocks"].array)
            }
        }
        walk(def.array)
        return out
    }

    /** Header label for a field: `name`, then `label`, then `key`, else "Field". */
    fun columnLabel(f: SJ): String =
        f["name"].text ?: f["label"].text ?: f["key"].text ?: "Field"

    /** Display value for a cell. Arrays join their non-empty items with ", ".
     *  Booleans as "Yes"/"No"; numbers via [SupportFormat]. */
    fun cellText(v: SJ): String {
        if (v.isNull) return ""
        if (v.isArray) return v.array.map(::cellText).filter { it.isNotEmpty() }.joinToString(", ")
        val p = v.raw as? JsonPrimitive ?: return ""
        // Strings return before the boolean and number checks, so a string "true" or "42" keeps
        // its text.
        if (p.isString) return p.content
        p.content.toBooleanStrictOrNull()?.let { return if (it) "Yes" else "No" }
        // Falls back to the raw text when SupportFormat.trimmed gives null.
        p.content.toDoubleOrNull()?.let { n -> return SupportFormat.trimmed(n) ?: p.content }
        return p.content
    }

    /** An answer as text, the same way a table cell shows it. */
    fun answerText(v: SJ): String = cellText(v)
}
