/*
 * Renders a lazy-list link that opens the post on the network, labelled with the post's comment
 * count as formatted by grouped.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
internal class ViewAllOnNetworkItem(
  internal val post: SocialPost,
  internal val context: Context,
) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    OpenOnNetwork(label = "View all ${grouped(post.comments)} on LinkedIn", post = post, ctx =
        context)
  }
}
