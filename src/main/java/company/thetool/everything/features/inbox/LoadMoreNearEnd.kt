package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Requests the next page once the visible window approaches the end of the
 * loaded list.
 */
internal suspend fun loadMoreNearEnd(
    page: Int,
    count: Int?,
    kind: DirectoryKind,
    reachedEnd: MutableState<Boolean>,
    pageState: MutableIntState,
    search: MutableState<String>,
    people: MutableState<List<InboxPerson>>,
    companies: MutableState<List<InboxCompany>>,
) {
    // With count 50, loading starts once index 42 is visible; a null count never loads, and counts
    // below 8 always do.
    if (count != null && page >= count - 8) {
        entityDirectoryLoadMore(kind, reachedEnd, pageState, search, people, companies)
    }
}
