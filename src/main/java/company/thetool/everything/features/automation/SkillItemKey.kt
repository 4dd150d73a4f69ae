/*
 * Adapts a two-argument key function to an index-only lookup.
 */
package company.thetool.everything.features.automation

private class SkillItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<JsonValue>,
) : (Int) -> Any {
    /**
     * For index 2 this calls key(2, items[2]).
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
