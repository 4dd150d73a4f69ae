package company.thetool.everything.features.records

/** Operator metadata: labels, per-type defaults and chip titles. */
object RecordFilterOps {
    private val labels: Map<String, String> = mapOf(
        "contains" to "contains", "not_contains" to "does not contain",
        "equals" to "is", "not_equals" to "is not",
        "starts_with" to "starts with", "ends_with" to "ends with",
        "eq" to "=", "neq" to "≠", "gt" to ">", "lt" to "<", "gte" to "≥", "lte" to "≤", "between" to "between",
        "on" to "on", "before" to "before", "after" to "after", "date_between" to "between",
        "in_last_days" to "in the last", "over_days_ago" to "more than",
        "is_any_of" to "is any of", "is_none_of" to "is none of",
        "is_empty" to "is empty", "is_not_empty" to "is not empty",
    )

    /**
     * An operator with no label falls back to its key with underscores as spaces, so "foo_bar"
     * shows as "foo bar".
     */
    fun label(op: String): String = labels[op] ?: op.replace('_', ' ')
    /**
     * Nullary operators take no value; chipTitle stops after the operator for these.
     */
    fun isNullary(op: String) = op == "is_empty" || op == "is_not_empty"
    fun isRelative(op: String) = op == "in_last_days" || op == "over_days_ago"

    /** The operator a fresh condition starts on, by column type. */
    fun defaultOp(type: String): String = when (type) {
        "text" -> "contains"; "range" -> "between"
        "daterange" -> "date_between"; "select" -> "equals"
        else -> "is_any_of"
    }

    /** Operators offered for a column type. */
    fun defaults(type: String): List<String> = when (type) {
        "text" -> listOf("contains", "not_contains", "equals", "not_equals",
            "starts_with", "ends_with", "is_empty", "is_not_empty")
        "range" -> listOf("between", "eq", "neq", "gt", "gte",
            "lt", "lte", "is_empty", "is_not_empty")
        "daterange" -> listOf("date_between", "on", "before", "after", "is_empty", "is_not_empty")
        "select" -> listOf("equals", "not_equals")
        else -> listOf("is_any_of", "is_none_of")
    }

    /** Human relative span — "30 days", "30 days ago". */
    fun relativeLabel(op: String, days: Int): String {
        // Only exactly 1 is singular, so 0 gives "0 days".
        val s = if (days == 1) "day" else "days"
        // Only over_days_ago gets "ago"; in_last_days and any other operator get the bare span.
        // For example, (over_days_ago, 30) gives "30 days ago".
        return if (op == "over_days_ago") "$days $s ago" else "$days $s"
    }

    /** Up to two values, then a "+N" overflow — the multi-select's value display. */
    fun multiDisplay(labels: List<String>): String =
        if (labels.size <= 2) labels.joinToString(", ")
        else "${labels[0]} +${labels.size - 1}"

    /** Chip title built from real values: "Company is Acme, Globex" —
     *  field label · operator · value. */
    fun chipTitle(filter: RecordFilter, field: RecordFilterField?): String {
        // The elvis binds looser than the call chain, so the capitalising applies only to the
        // fallback. A fullLabel is used as it is, while a field "company_name" becomes "Company
        // Name".
        val name = field?.fullLabel ?: filter.field.replace('_', ' ')
            .split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        val op = label(filter.operator)
        if (isNullary(filter.operator)) return "$name $op"
        // A displayValue wins over the raw values, so resolved labels show instead of stored ids.
        val value = filter.displayValue ?: filter.values.joinToString(", ")
        return "$name $op $value"
    }
}
