package company.thetool.everything.features.social

/** A post opened for the full thread, with the tab the reader tapped. */
data class SocialThreadTarget(val post: SocialPost, val tab: String = "comments")
