package company.thetool.everything.features.insights

internal fun stageCounts(values: List<String>, order: List<JsonNode>): List<Pair<String, Int>> {
    val counts = values.groupingBy { it }.eachCount()
    val ordered = order.mapNotNull { option ->
        val value = option["value"].text ?: return@mapNotNull null
        // Options with no matching values are dropped.
        counts[value]?.let { (option["label"].text ?: value) to it }
    }.toMutableList()
    val known = order.mapNotNull { it["value"].text }.toSet()
    // Values missing from order still count and go after every listed option, so e.g. [a,x,a] with
    // order [a] gives a=2, x=1.
    counts.forEach { (value, count) ->
        if (value !in known) ordered += value to count
    }
    return ordered
}
