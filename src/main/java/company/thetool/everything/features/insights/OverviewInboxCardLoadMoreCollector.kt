/*
 * Turns each emission of a Flow<Boolean> into a call to overviewInboxCardLoadMore with the same
 * fixed arguments. The collector keeps no state of its own. Paging progress, the loading flags,
 * the selected view, filter and scope, and the item list are MutableStates shared with whoever
 * created it.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class OverviewInboxCardLoadMoreCollector(
  private val scope: CoroutineScope,
  private val hasMore: MutableState<Boolean>,
  private val loadingMore: MutableState<Boolean>,
  private val pageSize: Int,
  private val page: MutableIntState,
  private val view: MutableState<String>,
  private val emailFilter: MutableState<String>,
  private val mailScope: MutableState<String>,
  private val items: MutableState<List<J>>,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // The emitted value is ignored, so a false also triggers a load, and any filtering has to
    // happen upstream.
    overviewInboxCardLoadMore(
      scope,
      hasMore,
      loadingMore,
      pageSize,
      page,
      view,
      emailFilter,
      mailScope,
      items,
    )
  }
}
