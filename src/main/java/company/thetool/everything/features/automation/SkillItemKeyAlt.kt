/*
 * An index-to-key adapter of the same form as SkillItemKey.
 */
package company.thetool.everything.features.automation

private class SkillItemKeyAlt(
    private val key: (Int, Any) -> Any,
    private val items: List<JsonValue>,
) : (Int) -> Any {
    /**
     * It calls key with the index and items[index], so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
