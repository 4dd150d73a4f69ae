/*
 * Renders a load-more row that, on click, loads more reactors for the post in a coroutine, setting
 * the shared loading flag around the request.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
internal class LoadMoreItem(
  internal val scope: CoroutineScope,
  internal val post: SocialPost,
  internal val model: SocialFeedModel,
  internal val loadingMore: MutableState<Boolean>,
  internal val failed: MutableState<String?>,
  internal val reactorsLoaded: MutableState<Boolean>,
  internal val reactorsToken: MutableState<String?>,
  internal val reactors: MutableState<List<SocialReactor>>,
) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    val loading = loadingMore.isLoadingMore()
    // Remembered by scope, post and model, so the click lambda is rebuilt only when one of these
    // changes.
    val onLoadMore: () -> Unit = remember(scope, post, model) {
      {
        scope.launch {
          // Set before the load and cleared after loadReactors returns, as both steps run in order
          // in one coroutine.
          setLoadingMore(loadingMore, true)
          loadReactors(post, model, failed, reactorsLoaded, reactorsToken, reactors, true)
          setLoadingMore(loadingMore, false)
        }
      }
    }
    LoadMore(has = loading, onClick = onLoadMore)
  }
}
