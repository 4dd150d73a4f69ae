package company.thetool.everything.features.insights

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

// Loads the next page whenever the list is scrolled to within 200px of its end.
internal suspend fun overviewInboxCardLoadOnScroll(
  listState: ScrollState,
  scope: CoroutineScope,
  hasMore: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  pageSize: Int,
  page: MutableIntState,
  view: MutableState<String>,
  emailFilter: MutableState<String>,
  mailScope: MutableState<String>,
  items: MutableState<List<J>>,
) = OverviewInboxCardFilteredFlow(snapshotFlow { listState.value >= listState.maxValue - 200 && listState.maxValue > 0 }
    .distinctUntilChanged())
    .collect(OverviewInboxCardLoadMoreCollector(scope, hasMore, loadingMore, pageSize, page, view, emailFilter, mailScope, items))
