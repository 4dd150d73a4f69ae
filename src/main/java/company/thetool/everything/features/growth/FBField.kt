/*
 * Models one form field as a value that round-trips through a div tag whose data-* attributes hold
 * its settings. fromTag reads those attributes into properties and keeps the whole attribute list,
 * and tag writes the current properties back over that list. A copy with changed properties
 * therefore replaces the canonical attributes while keeping unrecognized ones and their order. new
 * builds a fresh field with defaults chosen by type, and typeLabel gives a display name for a
 * type.
 */
package company.thetool.everything.features.growth

/**
 * With the default empty attrs, tag emits only the canonical attributes, in the fixed order below.
 */
data class FBField(
    val key: String,
    val fieldType: String,
    val label: String,
    val name: String,
    val placeholder: String,
    val helpText: String,
    val required: Boolean,
    val options: List<String>,
    val attrs: List<Pair<String, String>> = emptyList(),
) {
    /** Regenerate the field HTML tag from current state. */
    val tag: String get() {
        // Start with the canonical data-* set in a fixed order...
        val canonical = LinkedHashMap<String, String?>().apply {
            // A null value marks an attribute to omit: empty name, placeholder or help, required
            // false, or no options.
            put("data-field-type", fieldType)
            put("data-key", key)
            put("data-label", label)
            put("data-name", name.ifEmpty { null })
            put("data-placeholder", placeholder.ifEmpty { null })
            put("data-help", helpText.ifEmpty { null })
            put("data-required", if (required) "true" else null)
            put("data-options", if (options.isEmpty()) null else FBHTML.json(options))
        }
        // ...then keep the original attribute order, passing unknown
        // attributes (such as data-mapping) through unchanged.
        val seen = mutableSetOf<String>()
        val out = ArrayList<Pair<String, String>>()
        for ((attr, value) in attrs) {
            // The marker attribute is skipped here so it is written exactly once, at the end.
            if (attr == "data-form-field") continue
            seen.add(attr)
            if (canonical.containsKey(attr)) {
                // Example: attrs holding data-required="true" on a field whose required is now
                // false drop that attribute, while data-mapping passes through untouched.
                val cv = canonical[attr] ?: continue // key now absent
                out.add(attr to cv)
            } else {
                out.add(attr to value)
            }
        }
        // Canonical attributes missing from attrs are appended in this order, and only when their
        // value is non-null.
        for (attr in listOf(
            "data-field-type", "data-key", "data-label", "data-name", "data-placeholder",
            "data-help", "data-required", "data-options",
        )) {
            if (attr in seen) continue
            canonical[attr]?.let { out.add(attr to it) }
        }
        out.add("data-form-field" to "")
        val rendered = out.joinToString(" ") { (a, v) -> "$a=\"${FBHTML.escape(v)}\"" }
        return "<div $rendered></div>"
    }

    companion object {
        val defaultLabel = mapOf(
            "text" to "Short answer", "textarea" to "Long answer", "email" to "Email",
            "phone" to "Phone", "url" to "Website", "number" to "Number", "date" to "Date",
            "select" to "Choose one", "radio" to "Select one",
            "checkboxes" to "Select all that apply", "checkbox" to "I agree",
            "file" to "Upload a file",
        )

        /** type → default standard record mapping. */
        val defaultMapping = mapOf(
            "email" to """{"recordType":"contact","field":"email"}""",
            "phone" to """{"recordType":"contact","field":"phone"}""",
            "url" to """{"recordType":"company","field":"website_url"}""",
        )

        fun new(type: String, key: String): FBField {
            // An unknown type falls back to the label Short answer.
            val label = defaultLabel[type] ?: "Short answer"
            val tagAttrs = mutableListOf(
                "data-field-type" to type, "data-key" to key, "data-label" to label,
            )
            // Only email, phone and url types get a starting data-mapping attribute, which tag
            // later passes through unchanged.
            defaultMapping[type]?.let { tagAttrs.add("data-mapping" to it) }
            // Choice types start with two placeholder options, so data-options is emitted for
            // them.
            val opts = if (type in setOf("select", "radio", "checkboxes"))
                listOf("Option 1", "Option 2") else emptyList()
            return FBField(key, type, label, "", "", "", false, opts, tagAttrs)
        }

        fun fromTag(tag: String): FBField {
            val attrs = FBHTML.attributes(tag)
            // Value of the first attribute with this name, or "" when absent.
            fun attr(n: String) = attrs.firstOrNull { it.first == n }?.second ?: ""
            return FBField(
                key = attr("data-key"),
                fieldType = attr("data-field-type").ifEmpty { "text" },
                label = attr("data-label"),
                name = attr("data-name"),
                placeholder = attr("data-placeholder"),
                helpText = attr("data-help"),
                required = attr("data-required") == "true",
                options = FBHTML.parseList(attr("data-options")),
                attrs = attrs,
            )
        }

        /**
         * Unlike defaultLabel, which gives a new field its starting label, this names the type
         * itself; an unlisted type such as "rating" becomes "Rating".
         */
        fun typeLabel(t: String): String = when (t) {
            "text" -> "Short text"
            "textarea" -> "Long text"
            "email" -> "Email"
            "phone" -> "Phone"
            "url" -> "URL"
            "number" -> "Number"
            "date" -> "Date"
            "select" -> "Dropdown"
            "radio" -> "Single select"
            "checkboxes" -> "Multi-select"
            "checkbox" -> "Checkbox"
            "file" -> "File upload"
            "ref_person" -> "Reference person"
            "ref_company" -> "Reference company"
            "ref_deal" -> "Reference deal"
            "checklist" -> "Checklist"
            else -> t.replaceFirstChar { it.uppercase() }
        }
    }
}
