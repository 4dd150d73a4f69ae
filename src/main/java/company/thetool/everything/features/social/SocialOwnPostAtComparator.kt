/*
 * Orders own posts newest first by comparing b.at against a.at.
 */
package company.thetool.everything.features.social

class SocialOwnPostAtComparator : Comparator<SocialOwnPost> { override fun compare(a: SocialOwnPost, b: SocialOwnPost) = compareValues(b.at, a.at) }
