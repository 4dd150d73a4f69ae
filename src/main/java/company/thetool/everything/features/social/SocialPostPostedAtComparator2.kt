/*
 * Orders posts newest first, with a null postedAt treated as Instant.EPOCH.
 */
package company.thetool.everything.features.social

import java.time.Instant

class SocialPostPostedAtComparator2 : Comparator<SocialPost> { override fun compare(a: SocialPost, b: SocialPost) = compareValues(b.postedAt ?: Instant.EPOCH, a.postedAt ?: Instant.EPOCH) }
