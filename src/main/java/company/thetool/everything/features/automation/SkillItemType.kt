package company.thetool.everything.features.automation

// Items carry no content type, so every index maps to null.
private class SkillItemType(
    private val items: List<JsonValue>,
) : (Int) -> Any? {
    /**
     * The index still goes through items, so an out-of-range index throws before null is returned.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
