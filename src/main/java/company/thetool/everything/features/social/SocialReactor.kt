/*
 * Holds one reacting user as a serializable value, with getters that expose fields under other
 * names and build a LinkedIn profile link.
 */
package company.thetool.everything.features.social

import kotlinx.serialization.Serializable

/** A user who reacted to a post. */
@Serializable
data class SocialReactor(
    val id: String,
    val type: String,
    val name: String?,
    val headline: String?,
    val picture: String?,
    val vanity: String?,
) {
    /**
     * Null when vanity is null; vanity "abc" gives the LinkedIn /in/abc/ profile url.
     */
    val profileUrl: String? get() = vanity?.let { "https://www.linkedin.com/in/$it/" }
    val title: String? get() = headline
    val avatar: String? get() = picture
}
