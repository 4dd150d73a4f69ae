/*
 * Orders feed entities by count, highest first, by swapping the compareValues arguments.
 */
package company.thetool.everything.features.social

class SocialFeedModelEntityCountComparator : Comparator<SocialFeedModel.Entity> { override fun compare(a: SocialFeedModel.Entity, b: SocialFeedModel.Entity) = compareValues(b.count, a.count) }
