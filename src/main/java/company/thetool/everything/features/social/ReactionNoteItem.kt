/*
 * Renders a lazy-list thread note for an empty reaction list, choosing text and link from the
 * model's reaction count.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "FINITE_BOUNDS_VIOLATION_IN_JAVA"])
internal class ReactionNoteItem(
  internal val model: SocialFeedModel,
  internal val post: SocialPost,
  internal val context: Context,
) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // A positive count gives the could-not-load text with a link; zero or less gives the none-yet
    // text without one.
    ThreadNote(text = if (model.reactionCount(post) > 0) "Couldn't load the reactions here." else "No reactions yet.", post =
        post, ctx = context, showLink = model.reactionCount(post) > 0)
  }
}
