/*
 * Renders a lazy-list thread note for an empty comment list, wording it as replies when isX is
 * set.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "FINITE_BOUNDS_VIOLATION_IN_JAVA"])
internal class CommentsNoteItem(
  internal val post: SocialPost,
  internal val isX: Boolean,
  internal val context: Context,
) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // A positive count gives the could-not-load text plus a link; zero gives a none-yet text and
    // no link.
    ThreadNote(text = if (post.comments > 0) "Couldn't load the " + (if (isX) "replies"
        else "comments") + " here." else if (isX) "No replies yet." else "No comments yet. Be the first.", post = post, ctx = context, showLink = post.comments > 0)
  }
}
