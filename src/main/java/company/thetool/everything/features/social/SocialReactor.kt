package company.thetool.everything.features.social

data class SocialReactor(
    val id: String,
    val type: String,
    val name: String?,
    val headline: String?,
    val picture: String?,
    val vanity: String?,
) {
    /**
     * Null when there is no vanity, e.g. "jdoe" gives ".../in/jdoe/".
     */
    val profileUrl: String? get() = vanity?.let { "https://www.linkedin.com/in/$it/" }
}
