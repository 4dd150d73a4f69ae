/*
 * Renders one post from a list as a lazy-list row, padded by the gutter. It shows the subreddit's
 * icon, the author's entry from known, and a reply action that stores the post in shared state.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Metrics

/**
 * replying comes from the caller, so any reader of that state sees which post was chosen.
 */
internal class SocialRedditPostItem(
    private val items: List<RedditListingPost>,
    private val model: SocialRedditModel,
    private val replying: MutableState<RedditListingPost?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val post = items[index]
        Box(Modifier.padding(horizontal = Metrics.gutter)) {
            // The author is lowercased before the lookup in known. The reply callback is
            // remembered per post, so it is rebuilt only when the post changes.
            RedditPostRow(
                post = post,
                icon = model.icon(post.subreddit),
                known = model.known[post.author.lowercase()],
                // Marks this post as the one being replied to
                onReply = remember(post) { { replying.value = post } },
            )
        }
    }
}
