/*
 * Renders a lazy-list thread note whose text comes from the failure state, linking out only when
 * the post has comments.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "FINITE_BOUNDS_VIOLATION_IN_JAVA"])
internal class CommentsFailedNoteItem(
  internal val post: SocialPost,
  internal val context: Context,
  internal val failed: MutableState<String?>,
) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // failedMessage must return non-null here, or the !! throws a NullPointerException.
    ThreadNote(text = failedMessage(failed = failed)!!, post = post, ctx = context,
        showLink = post.comments > 0)
  }
}
