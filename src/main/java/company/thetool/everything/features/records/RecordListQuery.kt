package company.thetool.everything.features.records

import company.thetool.everything.data.AppJson

/**
 * Query, filter and sort state for a collection's list mode: free text [search],
 * the active [filters] chips, and the [sort]/[dir] ordering.
 */
data class RecordListQuery(
    val search: String = "",
    val filters: List<RecordFilter> = emptyList(),
    val sort: String = "name",
    val dir: String = "asc",
) {
    /** The filter chips, in order, encoded as JSON. */
    val filtersJson: String get() = AppJson.encodeAny(filters.map { it.toJson() }).toString()

    /** Field values currently selected through a filter chip for [field], as a set. */
    fun filterValues(field: String): Set<String> =
        filters.firstOrNull { it.field == field }?.values?.toSet() ?: emptySet()

    /** Toggle [value] in the filter for [field], dropping the chip once no values are left. */
    fun toggle(field: String, value: String, label: (String) -> String): RecordListQuery {
        val existing = filters.indexOfFirst { it.field == field }
        // The first value for a field starts a new chip at the end.
        if (existing < 0) return copy(filters = filters + RecordFilter(field, value, displayValue = label(value)))
        val chip = filters[existing]
        // A value already selected is deselected; any other is appended after the existing ones.
        val values = chip.values.toMutableList().apply { if (contains(value)) remove(value) else add(value) }
        val next = filters.toMutableList()
        if (values.isEmpty()) {
            // Dropping the chip instead of keeping an empty one lets isActive turn false once the
            // last value is cleared.
            next.removeAt(existing)
        } else {
            // The chip keeps every selected value in one comma-joined value and rebuilds the label
            // from each: selecting "a" then "b" gives value "a,b" and label "A, B".
            next[existing] = chip.copy(value = values.joinToString(","), displayValue = values.joinToString(", ") { label(it) })
        }
        return copy(filters = next)
    }

    /** Replace or append a [chip] for its field. */
    fun setting(chip: RecordFilter): RecordListQuery {
        val existing = filters.indexOfFirst { it.field == chip.field }
        val next = if (existing < 0) filters + chip
        else filters.toMutableList().also { it[existing] = chip }
        return copy(filters = next)
    }

    /** Drop the chip for [field], if any. */
    fun removing(field: String): RecordListQuery = copy(filters = filters.filter { it.field != field })

    /** True when the list is narrowed by a search or any filter. */
    val isActive: Boolean get() = search.isNotBlank() || filters.isNotEmpty()
}
