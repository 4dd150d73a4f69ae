package company.thetool.everything.features.settings

/** A single searchable setting field. */
data class SettingsSearchEntry(
    val tab: SettingsTab,
    val tabLabel: String,
    /** Human-readable setting name. */
    val label: String,
    /** Optional description of the setting. */
    val description: String? = null,
    /** Optional deep-link hash for this field. */
    val hash: String? = null,
    /** Additional search terms (synonyms, related words) that should make this entry match. */
    val keywords: List<String> = emptyList(),
    /** Whether this entry is meant for admin users only. */
    val adminOnly: Boolean = false,
)
