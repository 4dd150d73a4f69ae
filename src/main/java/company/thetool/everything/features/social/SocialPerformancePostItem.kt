/*
 * Shows one post as a lazy-list entry and reports which thread to open through shared state.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Metrics
import kotlinx.serialization.json.JsonObject

internal class SocialPerformancePostItem(
    private val j: JsonObject,
    private val feed: SocialFeedModel,
    private val thread: MutableState<SocialThreadTarget?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Nothing remembers this value, so the post is parsed again from the JSON on each
        // recomposition, always with the fixed source tag "internal".
        val post = SocialPost.from(j, "internal")
        Box(Modifier.padding(horizontal = Metrics.gutter)) {
            // Opening stores the post, together with the callback's argument, as a
            // SocialThreadTarget for whoever observes thread.
            SocialPostCard(post = post, feed = feed, onOpen = { thread.value = SocialThreadTarget(post, it) })
        }
    }
}
