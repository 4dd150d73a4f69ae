/*
 * Reacts to a post, sending LIKE when mine is null.
 */
package company.thetool.everything.features.social

internal suspend fun linkedInReact(model: SocialFeedModel, post: SocialPost, mine: String?) {
    model.react(post, mine ?: "LIKE")
}
