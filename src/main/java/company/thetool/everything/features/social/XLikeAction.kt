package company.thetool.everything.features.social

/**
 * Named class backing the like-on-X launch in XBar.
 */
internal class XLikeAction(
  private val model: SocialFeedModel,
  private val post: SocialPost,
) {
  suspend fun run() {
    // Suspends until likeOnX returns. Cancellation follows the coroutine that calls run.
    model.likeOnX(post)
  }
}
