package company.thetool.everything.features.deals

/**
 * A [Grouping] source over strings, grouping on the string itself.
 */
internal class StringKeyGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    /**
     * Identity key, so eachCount() counts how often each distinct string occurs.
     */
    override fun keyOf(element: String): String = element
}
