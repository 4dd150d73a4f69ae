/*
 * Passes an explicit reaction type for a post straight to the feed model.
 */
package company.thetool.everything.features.social

internal suspend fun linkedInReactTo(
    model: SocialFeedModel,
    post: SocialPost,
    type: String,
) = model.react(post, type)
