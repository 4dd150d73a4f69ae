/*
 * Maps plan status keys to display labels and color names.
 */
package company.thetool.everything.features.growth

// --- fixed plan status vocabulary: key to display label ---------------------

object PlanStatuses {
    val all = listOf("draft", "active", "won", "lost", "archived")
        .map { it to it.replaceFirstChar { c -> c.uppercase() } }
    /**
     * Unknown keys show as Draft.
     */
    fun label(s: String) = all.firstOrNull { it.first == s }?.second ?: "Draft"
    /**
     * Unknown keys get gray, as draft and archived do.
     */
    fun color(s: String) = mapOf(
        "active" to "green", "won" to "blue", "lost" to "red", "draft" to "gray", "archived" to "gray",
    )[s] ?: "gray"
}
