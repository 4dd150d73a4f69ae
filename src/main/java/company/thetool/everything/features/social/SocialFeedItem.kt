/*
 * Shows one feed post as lazy-list item content: it picks the post at the given index, insets it
 * by the gutter, and renders a SocialPostCard whose thread action ties that post to the shared
 * thread state.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Metrics

internal class SocialFeedItem(
    val items: List<SocialPost>,
    val model: SocialFeedModel,
    val thread: MutableState<SocialPost?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val p = items.get(index = index)
        // Keyed on p, so the action is rebuilt only when the post changes.
        Box(modifier = Modifier.padding(horizontal = Metrics.gutter), contentAlignment = Alignment.TopStart, content = { val action = remember(p) { SocialFeedPostAction(p, thread) }
        SocialPostCard(post = p, model = model, onOpenThread = action) })
    }
}
