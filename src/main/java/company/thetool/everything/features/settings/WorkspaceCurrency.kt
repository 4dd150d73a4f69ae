package company.thetool.everything.features.settings

/**
 * flag expects letters A–Z in country; other characters map outside the regional-indicator block.
 */
data class WorkspaceCurrency(
    val code: String,
    val symbol: String,
    val name: String,
    /** ISO-3166 alpha-2 country used for the flag emoji. */
    val country: String,
) {
    /** Regional-indicator flag for [country] (e.g. "DE" → 🇩🇪), no VS16. */
    val flag: String
        get() = country.uppercase().map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }.joinToString("")
}
