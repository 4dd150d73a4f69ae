/*
 * Watches how far the list has scrolled and asks for the next page once the last visible row comes
 * near the end of the loaded rows.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Emits the last visible index, or 0 when nothing is visible. collectLatest cancels an unfinished
 * load when a newer index arrives. With count 50, index 42 or later triggers a load.
 */
internal suspend fun observeVisiblePage(
    listState: LazyListState,
    count: Int?,
    kind: DirectoryKind,
    reachedEnd: MutableState<Boolean>,
    pageState: MutableIntState,
    search: MutableState<String>,
    people: MutableState<List<InboxPerson>>,
    companies: MutableState<List<InboxCompany>>,
) = snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
    .collectLatest { page ->
        loadMoreNearEnd(page, count, kind, reachedEnd, pageState, search, people, companies)
    }
