/*
 * Describes a permission resource by group, kind and scopes, with four scope levels by default.
 */
package company.thetool.everything.features.settings

data class PermissionsResource(
    val key: String,
    val label: String,
    val group: String,
    val kind: String,
    val description: String,
    val scopes: List<String> = listOf("none", "own", "team", "all"),
    val keywords: List<String> = emptyList(),
    val actions: List<String>? = null,
    val hints: List<String>? = null,
) {
    /**
     * Without hints, kind feature reads Page access and any other kind Record access.
     */
    val hintLine: String get() = hints?.joinToString(" · ")
        ?: if (kind == "feature") "Page access" else "Record access"

    companion object {
        val groups = listOf("Records", "Communications", "Revenue", "Sales", "Content", "Productivity", "Banking")
    }
}
