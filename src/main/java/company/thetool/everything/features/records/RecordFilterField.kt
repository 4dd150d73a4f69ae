/*
 * Describes a column that filter chips can target: its type, allowed operators, picker grouping
 * and pickable options. `of` builds one from a JSON object and fills gaps with defaults.
 * `fallback` returns a fixed list for Person and a different list for every other entity. Entries
 * built directly, as in `fallback`, get their operators from `RecordFilterOps.defaults(type)`
 * through the constructor default.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// A column a filter chip can target.

data class RecordFilterField(
    val key: String,
    val label: String,
    val type: String,
    val operators: List<String> = RecordFilterOps.defaults(type),
    val group: String? = null,        // field-picker group heading
    val note: String? = null,
    val unit: String? = null,
    val source: String? = null,
    val options: List<Choice> = emptyList(),
    val freeform: Boolean = false,
    val lowercase: Boolean = false,
    val resolver: String? = null,
) {
    /**
     * One pickable option for a select/multiselect field. `value` is what's stored;
     * avatarName/avatarUrl are optional extras for the row.
     */
    data class Choice(
        val value: String,
        val label: String,
        val avatarName: String? = null,
        val avatarUrl: String? = null,
    )

    /** Field name as shown in rows + pickers, optionally prefixed by its group. */
    val fullLabel: String get() = group?.let { "$it · $label" } ?: label

    companion object {
        fun of(json: JsonElement?): RecordFilterField? {
            val o = json as? JsonObject ?: return null
            // Key and type are both required; if either is missing, the whole field is rejected
            // and null is returned instead of a partial field.
            val key = text(o, "key") ?: return null
            val type = text(o, "type") ?: return null
            // A missing label falls back to the key. Operators fall back to
            // `RecordFilterOps.defaults(type)` when `strs` yields an empty list, so an explicit
            // empty operators array behaves like an absent one.
            return RecordFilterField(
                key = key,
                label = text(o, "label") ?: key,
                type = type,
                operators = strs(o, "operators").ifEmpty { RecordFilterOps.defaults(type) },
                group = text(o, "group"),
                note = text(o, "note"),
                unit = text(o, "unit"),
                source = text(o, "source"),
                options = rows(o, "options").mapNotNull {
                    // Options without a value are skipped. A missing label reuses the value, so
                    // `{"value":"x"}` becomes `Choice("x", "x")` with no avatar.
                    val value = text(it, "value") ?: return@mapNotNull null
                    Choice(value, text(it, "label") ?: value, text(it, "avatarName"), text(it, "avatarUrl"))
                },
                freeform = flag(o, "freeform"),
                lowercase = flag(o, "lowercase"),
                resolver = text(o, "resolver"),
            )
        }

        // Built-in filter fields for people and for companies.
        fun fallback(entity: RecordEntity): List<RecordFilterField> = if (entity == RecordEntity.Person) listOf(
            RecordFilterField("company_id", "Company", "multiselect", resolver = "company"),
            RecordFilterField("status", "Status", "multiselect", source = "record_status"),
            RecordFilterField("persona", "Persona", "multiselect", source = "persona"),
            RecordFilterField("department", "Department", "multiselect", source = "department"),
            RecordFilterField("email_status", "Email Status", "multiselect",
                options = RecordOption.emailStatuses.map { Choice(it.value, it.label) }),
            RecordFilterField("timezone", "Timezone", "multiselect", freeform = true),
        ) else {
            // Any entity other than Person, not only companies, receives this list. Most of its
            // columns are freeform, and none has a resolver.
            listOf(
                RecordFilterField("status", "Status", "multiselect", source = "record_status"),
                RecordFilterField("industry", "Industry", "multiselect", freeform = true),
                RecordFilterField("employee_range", "Employees (Category)", "multiselect", freeform = true),
                RecordFilterField("company_type", "Company Type", "multiselect", freeform = true),
                RecordFilterField("headquarters", "Headquarters", "multiselect", freeform = true),
            )
        }
    }
}
